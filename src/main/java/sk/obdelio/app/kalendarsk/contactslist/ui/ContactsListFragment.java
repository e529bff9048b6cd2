package sk.obdelio.app.kalendarsk.contactslist.ui;

import androidx.fragment.app.Fragment;

/**
 * Zoznam kontaktov; tu len priznak, ze sa zmenili kriteria vyberu kontaktov (prezyvky, diakritika)
 * a zoznam treba nacitat znova.
 */
public class ContactsListFragment extends Fragment {

    public static boolean contactListSelectionCriteriaChanged = false;
}
