/*
 * Keeps two parallel lists so that index i pairs the i-th T1 with the i-th T2; get returns each
 * pair together as an Entity.
 */
package com.talvavia.fun.utils;

import java.util.ArrayList;

/**
 * 组合数组
 */
class MultipleArray<T1, T2>{

    private ArrayList<T1> list1 = new ArrayList<T1>();
    private ArrayList<T2> list2 = new ArrayList<T2>();

    /**
     * add and remove change both lists together, so list1's size stands for both.
     */
    public int size(){
        return list1.size();
    }

    /**
     * Builds a new Entity on each call, so changing its fields does not touch the lists.
     */
    public Entity get(int index){
        return new Entity(list1.get(index), list2.get(index));
    }

    public void add(T1 t1, T2 t2){
        list1.add(t1);
        list2.add(t2);
    }

    public void remove(int index){
        list1.remove(index);
        list2.remove(index);
    }

    public class Entity {
        T1 t1;
        T2 t2;
        public Entity(T1 t1, T2 t2) {
            this.t1 = t1;
            this.t2 = t2;
        }
    }
}
