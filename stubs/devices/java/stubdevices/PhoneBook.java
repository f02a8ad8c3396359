// Stand-in for the phone's contacts provider (the address book), which Robolectric does not have:
// a content provider that the tests install.
package stubdevices;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's address book, for a test: the contacts provider (authority com.android.contacts)
 * answering the three queries SystemContactManager makes (contacts, raw contact versions, mobile
 * numbers of one contact) from the entries a test puts in.
 */
public class PhoneBook extends ContentProvider {

    private static final List<String[]> entries = new ArrayList<String[]>();
    private static boolean refused;

    /** Replaces the address book with these (name, mobile) pairs. */
    public static void fill(String... nameMobile) {
        refused = false;
        entries.clear();
        for (int i = 0; i + 1 < nameMobile.length; i += 2) {
            entries.add(new String[]{nameMobile[i], nameMobile[i + 1]});
        }
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * The user refused the app the address book: the provider answers no cursor, as the phones
     * the app was written for do.
     */
    public static void refuse() {
        fill();
        refused = true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        if (refused) {
            return null;
        }
        String path = uri.getPath();
        MatrixCursor c;
        if (path.startsWith("/raw_contacts")) {
            c = new MatrixCursor(new String[]{ContactsContract.RawContacts.VERSION});
            for (int i = 0; i < entries.size(); i++) c.addRow(new Object[]{"1"});
        } else if (path.startsWith("/data/phones")) {
            c = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.DATA1});
            int i = Integer.parseInt(args[0]);
            if (i < entries.size()) c.addRow(new Object[]{entries.get(i)[1]});
        } else {
            c = new MatrixCursor(new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME,
                    ContactsContract.Contacts.HAS_PHONE_NUMBER});
            for (int i = 0; i < entries.size(); i++) c.addRow(new Object[]{"" + i, entries.get(i)[0], "1"});
        }
        return c;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
