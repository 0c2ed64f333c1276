/*
 * Drives the home screen's search flow under Robolectric against a stubbed Backend. Each test
 * starts from a freshly set up MainActivity, seeds posts through the inherited post and account
 * helpers, then calls search to pick a kind tab, a price band, and an optional place and sub-type
 * before pressing search. search waits for the results activity to start and returns it to rows,
 * which reads its RecyclerView, or to open, which clicks a row and returns the details screen, so
 * a test moves home, then results, then details. Backend state such as contacts and unreachable is
 * read or changed directly to check contacting and failure messages.
 */
package com.eldevo.smartseeker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.eldevo.smartseeker.stubs.Backend;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Search from the home screen's SearchFragment: place suggestions, results, a result's details, contacting its vendor. */
public class SearchTest extends AppTest {

    /**
     * Controller for the home activity, kept so search can cycle it back to resumed between
     * searches within one test.
     */
    private ActivityController<MainActivity> home;
    /**
     * Account that owns every post these tests seed; its mobile number is what contacting is
     * expected to reveal.
     */
    private Backend.Account vendor;

    /**
     * Runs before each test, so every test begins with a new home activity and a new vendor
     * account.
     */
    @Before
    public void openHome() {
        home = Robolectric.buildActivity(MainActivity.class).setup();
        vendor = account("Vendor", "9000000001", null);
    }

    @Test
    public void suggestsPlacesForTypedText() throws Exception {
        AutoCompleteTextView place = (AutoCompleteTextView) view(R.id.autocomplete);
        place.setText("hyd");
        ListAdapter suggestions = place.getAdapter();
        // Suggestions arrive asynchronously, so the adapter's count is polled rather than read at
        // once; "hyd" must yield exactly two entries.
        waitFor(() -> suggestions.getCount() == 2);
        assertEquals("Madhapur, Hyderabad, Telangana, India", suggestions.getItem(0));
        assertEquals("Ameerpet, Hyderabad, Telangana, India", suggestions.getItem(1));

        // Picking the second suggestion leaves only the text before its first comma in the field,
        // so "Ameerpet, Hyderabad, Telangana, India" becomes "Ameerpet".
        pick(suggestions, 1);
        assertEquals("Ameerpet", place.getText().toString());
    }

    @Test
    public void listsMatchingPosts() throws Exception {
        post(vendor, "Hostels", "Sai Boys Hostel", "4000", "Madhapur", "Hyderabad", "Telangana", "", "Boys");
        post(vendor, "Hostels", "Green Girls Hostel", "3000", "Ameerpet", "Hyderabad", "Telangana", "", "Girls");
        post(vendor, "Hostels", "Lake View Hostel", "9000", "Madhapur", "Hyderabad", "Telangana", "", "Boys");

        // The 2k–5k band keeps the 4000 and 3000 posts and drops the 9000 one, and the rows come
        // back in the order the posts were made.
        SearchDetails results = search(R.id.tab_hostels, R.id.search_rb2kto5k, null, null);
        assertEquals(Arrays.asList("Sai Boys Hostel Hostels", "Green Girls Hostel Hostels"), rows(results));
    }

    @Test
    public void opensTheSecondResult() throws Exception {
        post(vendor, "Hostels", "Sai Boys Hostel", "4000", "Madhapur", "Hyderabad", "Telangana", "", "Boys");
        post(vendor, "Hostels", "Green Girls Hostel", "3000", "Ameerpet", "Hyderabad", "Telangana", "", "Girls");

        // Position 1 is the second row, the Green Girls Hostel post.
        SearchSingleActivity single = open(search(R.id.tab_hostels, R.id.search_rb2kto5k, null, null), 1);
        assertEquals("Green Girls Hostel", text(single, R.id.bs_name_details));
        assertEquals("Hostels", text(single, R.id.bs_type_details));
        assertEquals("Girls", text(single, R.id.bs_tfor_details));
        assertEquals("4", text(single, R.id.bs_qty_details));
        assertEquals("Beds Available", text(single, R.id.tView5));
        assertEquals("3000", text(single, R.id.bs_price_details));
        assertEquals("Ameerpet", text(single, R.id.bs_loc_details));
        assertEquals("Hyderabad", text(single, R.id.bs_city_details));
        assertEquals("Telangana", text(single, R.id.bs_state_details));
        assertEquals("India", text(single, R.id.bs_country_details));
        ViewPager pager = single.findViewById(R.id.images_details);
        // One pager page and one dot for each of the post's four images.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(4, ((LinearLayout) single.findViewById(R.id.dots)).getChildCount());
        waitFor(() -> pager.getCurrentItem() == 1); // the pager moves on by itself
        // Before any click the contact button is usable.
        assertTrue(single.findViewById(R.id.search_contact).isEnabled());
    }

    @Test
    public void contactsTheVendor() throws Exception {
        // Hotels carry no BHK or "for" value, so the last two post arguments are empty.
        Backend.Post p = post(vendor, "Hotels", "Hotel Annapurna", "2500", "Adyar", "Chennai", "Tamil Nadu", "", "");
        Backend.Account user = account("User", "9000000002", null);
        SearchSingleActivity single = open(search(R.id.tab_hotels, R.id.search_rb2kto5k, null, null), 0);
        Button contact = single.findViewById(R.id.search_contact);

        // A click with nobody logged in only shows the login toast and records no contact.
        contact.performClick();
        assertEquals("Please login before contacting vendor", ShadowToast.getTextOfLatestToast());
        assertTrue(backend.contacts.isEmpty());

        // After logging in, the same button works without reopening the screen.
        loginAs(user);
        contact.performClick();
        shown("The vendor has your request; call them on the number shown");
        assertFalse(contact.isEnabled());
        assertEquals("contacted", contact.getText().toString());
        assertEquals("Vendor Mobile", text(single, R.id.tView10));
        assertEquals("9000000001", text(single, R.id.contact_mobile));
        // A contact is recorded as the user id and post id joined by a slash, the same form
        // opensAnAlreadyContactedPostDisabled seeds.
        assertTrue(backend.contacts.contains(user.id + "/" + p.postid));
    }

    @Test
    public void searchesByPriceBandAndKindTab() throws Exception {
        // Prices sit on both sides of each band edge, which shows the bounds are inclusive: 2000
        // and 5000 fall in 2k–5k, the band whose id reads 6kto12k returns 5001 and 13000, and 1999
        // appears in none of the bands searched.
        for (String price : new String[]{"1999", "2000", "5000", "5001", "13000", "13001", "20000", "20001"}) {
            post(vendor, "Hostels", "H" + price, price, "Madhapur", "Hyderabad", "Telangana", "", "Boys");
        }
        assertEquals(Arrays.asList("H2000 Hostels", "H5000 Hostels"), rows(search(R.id.tab_hostels, R.id.search_rb2kto5k, null, null)));
        assertEquals(Arrays.asList("H5001 Hostels", "H13000 Hostels"), rows(search(R.id.tab_hostels, R.id.search_rb6kto12k, null, null)));
        assertEquals(Arrays.asList("H13001 Hostels", "H20000 Hostels"), rows(search(R.id.tab_hostels, R.id.search_rb13kto20k, null, null)));
        assertEquals(Arrays.asList("H20001 Hostels"), rows(search(R.id.tab_hostels, R.id.search_rbg20k, null, null)));

        // Five more posts, all at 6000, spread over the kinds, so that only the tab and the
        // sub-type tell them apart.
        post(vendor, "Hotels", "Hotel Taj", "6000", "Andheri", "Mumbai", "Maharashtra", "", "");
        post(vendor, "Hostels", "Girls Nest", "6000", "Ameerpet", "Hyderabad", "Telangana", "", "Girls");
        post(vendor, "Flats", "Sky Flats", "6000", "Kothrud", "Pune", "Maharashtra", "2BHK", "Family");
        post(vendor, "Flats", "Bachelor Flats", "6000", "Kothrud", "Pune", "Maharashtra", "1BHK", "Singles");
        post(vendor, "Villas", "Palm Villa", "6000", "Calangute", "Bardez", "Goa", "4BHK", "Singles");
        assertEquals(Arrays.asList("Hotel Taj Hotels"), rows(search(R.id.tab_hotels, R.id.search_rb6kto12k, null, null)));
        // Hotels offer no sub-type buttons, Hostels offer Boys and Girls, and Flats and Houses
        // both offer Singles then Family.
        assertEquals(Arrays.asList(), subTypes());
        assertEquals(Arrays.asList("Girls Nest Hostels"), rows(search(R.id.tab_hostels, R.id.search_rb6kto12k, null, "Girls")));
        assertEquals(Arrays.asList("Boys", "Girls"), subTypes());
        assertEquals(Arrays.asList("Sky Flats Flats"), rows(search(R.id.tab_flats, R.id.search_rb6kto12k, null, "Family")));
        assertEquals(Arrays.asList("Singles", "Family"), subTypes());
        // The Houses tab returns the Villas post.
        assertEquals(Arrays.asList("Palm Villa Villas"), rows(search(R.id.tab_houses, R.id.search_rb6kto12k, null, "Singles")));
        assertEquals(Arrays.asList("Singles", "Family"), subTypes());
        // the sub-type picked under Houses is not sent with Hotels
        assertEquals(Arrays.asList("Hotel Taj Hotels"), rows(search(R.id.tab_hotels, R.id.search_rb6kto12k, null, null)));
        // nor are the band and the place picked under Houses
        assertEquals(Arrays.asList("Palm Villa Villas"), rows(search(R.id.tab_houses, R.id.search_rb6kto12k, "Calangute, Bardez, Goa", null)));
        // With only the tab chosen after the Houses search, search is refused, since no band
        // carries over.
        view(R.id.tab_hotels).performClick();
        view(R.id.button_search).performClick();
        assertEquals("Please fill required fields", ShadowToast.getTextOfLatestToast());
        // With no sub-type picked, Flats returns both the Family and the Singles flats.
        assertEquals(Arrays.asList("Sky Flats Flats", "Bachelor Flats Flats"), rows(search(R.id.tab_flats, R.id.search_rb6kto12k, null, null)));
    }

    @Test
    public void splitsThePickedPlace() throws Exception {
        // The three posts share "Sector 17" or "Chandigarh" in different fields, so each search
        // below matches exactly one post only if the place is split correctly.
        post(vendor, "Hostels", "City Hostel", "3000", "Chandigarh", "Chandigarh", "Chandigarh", "", "Boys");
        post(vendor, "Hostels", "Sector Hostel", "3000", "Sector 17", "Chandigarh", "Chandigarh", "", "Boys");
        post(vendor, "Hostels", "Mohali Hostel", "3000", "Sector 17", "Mohali", "Punjab", "", "Boys");

        // A one-part place is matched against the location, a two-part place as location and city,
        // and a three-part place as location, city and state.
        assertEquals(Arrays.asList("City Hostel Hostels"), rows(search(R.id.tab_hostels, R.id.search_rb2kto5k, "Chandigarh", null)));
        assertEquals(Arrays.asList("Sector Hostel Hostels"), rows(search(R.id.tab_hostels, R.id.search_rb2kto5k, "Sector 17, Chandigarh", null)));
        assertEquals(Arrays.asList("Mohali Hostel Hostels"), rows(search(R.id.tab_hostels, R.id.search_rb2kto5k, "Sector 17, Mohali, Punjab", null)));
        // The field keeps only the first part of the last place picked.
        assertEquals("Sector 17", ((TextView) view(R.id.autocomplete)).getText().toString());
    }

    @Test
    public void showsFlatsAndVillasInTheirOwnLayout() throws Exception {
        post(vendor, "Flats", "Sky Flats", "12000", "Kothrud", "Pune", "Maharashtra", "2BHK", "Family");
        post(vendor, "Villas", "Palm Villa", "25000", "Calangute", "Bardez", "Goa", "4BHK", "Singles");
        post(vendor, "Hotels", "Hotel Taj", "3000", "Andheri", "Mumbai", "Maharashtra", "", "");

        // Flats use a layout with flats_ ids, so the hostel-style name view is absent.
        SearchSingleActivity flat = open(search(R.id.tab_flats, R.id.search_rb6kto12k, null, null), 0);
        assertEquals("Sky Flats", text(flat, R.id.bs_flats_name_details));
        assertEquals("Flat Name", text(flat, R.id.flats_tView1));
        assertEquals("Flats Available", text(flat, R.id.flats_tView5));
        assertEquals("2BHK", text(flat, R.id.bs_flats_tfor_brooms));
        assertEquals("Family", text(flat, R.id.bs_flats_tfor_details));
        assertEquals(4, ((ViewPager) flat.findViewById(R.id.flats_images_details)).getAdapter().getCount());
        assertEquals(null, flat.findViewById(R.id.bs_name_details));

        // Palm Villa at 25000 is found under the above-20k band on the Houses tab.
        SearchSingleActivity villa = open(search(R.id.tab_houses, R.id.search_rbg20k, null, null), 0);
        assertEquals("Villa Name", text(villa, R.id.flats_tView1));
        assertEquals("Villas Available", text(villa, R.id.flats_tView5));
        assertEquals("4BHK", text(villa, R.id.bs_flats_tfor_brooms));

        SearchSingleActivity hotel = open(search(R.id.tab_hotels, R.id.search_rb2kto5k, null, null), 0);
        assertEquals("Hotel Name", text(hotel, R.id.tView1));
        assertEquals("Rooms Available", text(hotel, R.id.tView5));
        // Hotels keep the "for" views in the layout but make them INVISIBLE.
        assertEquals(View.INVISIBLE, hotel.findViewById(R.id.bs_tfor_details).getVisibility());
        assertEquals(View.INVISIBLE, hotel.findViewById(R.id.tView3).getVisibility());
        assertEquals(null, hotel.findViewById(R.id.bs_flats_name_details));
    }

    @Test
    public void opensAnAlreadyContactedPostDisabled() throws Exception {
        Backend.Post p = post(vendor, "Flats", "Sky Flats", "12000", "Kothrud", "Pune", "Maharashtra", "2BHK", "Family");
        Backend.Account user = account("User", "9000000002", null);
        // The contact is recorded before the screen opens, so the details page must pick it up
        // when it loads.
        backend.contacts.add(user.id + "/" + p.postid);
        loginAs(user);

        SearchSingleActivity single = open(search(R.id.tab_flats, R.id.search_rb6kto12k, null, null), 0);
        // The Flats layout has its own ids for the contact button and the vendor's mobile.
        Button contact = single.findViewById(R.id.flats_search_contact);
        assertFalse(contact.isEnabled());
        assertEquals("contacted", contact.getText().toString());
        assertEquals("Vendor Mobile", text(single, R.id.flats_tView10));
        assertEquals("9000000001", text(single, R.id.flats_contact_mobile));
    }

    @Test
    public void asksForKindAndBandAndShowsNoMatch() throws Exception {
        // With neither a tab nor a band picked, search is refused.
        view(R.id.button_search).performClick();
        assertEquals("Please fill required fields", ShadowToast.getTextOfLatestToast());
        // Clearing toasts ensures the next check cannot pass on the earlier toast.
        ShadowToast.reset();
        // A tab alone is still not enough.
        view(R.id.tab_hotels).performClick();
        view(R.id.button_search).performClick();
        assertEquals("Please fill required fields", ShadowToast.getTextOfLatestToast());

        ((RadioButton) view(R.id.search_rbg20k)).setChecked(true);
        // A tab and a band are set but no posts exist, so a toast is shown and no results screen
        // starts.
        view(R.id.button_search).performClick();
        shown("No posts found for your search");
        assertEquals(null, shadowOf(home.get()).peekNextStartedActivity());

        // With search.php listed in backend.unreachable, the same search ends in the connection
        // message.
        backend.unreachable.add("search.php");
        view(R.id.button_search).performClick();
        shown("Please check your Internet connection");
    }

    /** Opens the kind tab, picks the place (when given), the band and the sub-type (when given) and searches. */
    private SearchDetails search(int tab, int band, String place, String subType) throws Exception {
        // The home screen comes back to the front, as after the last results screen.
        home.pause().stop().restart().resume();
        // The tab is clicked first because a tab switch does not keep what was picked under the
        // previous tab.
        view(tab).performClick();
        if (place != null) {
            // A one-item adapter holding the given text lets pick pass it through the field's real
            // item-click listener as if it were a suggestion.
            pick(new ArrayAdapter<>(home.get(), R.layout.autocomplete_list_item, new String[]{place}), 0);
        }
        ((RadioButton) view(band)).setChecked(true);
        RadioGroup subTypes = (RadioGroup) view(R.id.dynamic_rb);
        // Sub-type buttons are matched by label; a null subType skips the loop, so no sub-type is
        // picked.
        for (int i = 0; subType != null && i < subTypes.getChildCount(); i++) {
            if (((RadioButton) subTypes.getChildAt(i)).getText().toString().equals(subType)) {
                subTypes.getChildAt(i).performClick();
            }
        }
        view(R.id.button_search).performClick();
        // The search answers asynchronously, so this waits until home has started its next
        // activity before fetching it.
        waitFor(() -> shadowOf(home.get()).peekNextStartedActivity() != null);
        return next(home.get(), SearchDetails.class);
    }

    /** Picks a suggestion as the place field's drop-down does. */
    private void pick(ListAdapter suggestions, int position) {
        // The item-click listener takes a parent AdapterView, so a throwaway ListView holding the
        // adapter stands in for the drop-down.
        ListView list = new ListView(home.get());
        list.setAdapter(suggestions);
        AutoCompleteTextView place = (AutoCompleteTextView) view(R.id.autocomplete);
        // The full text is set with filtering off, as the drop-down does, and the listener then
        // shortens it to its first part.
        place.setText((CharSequence) suggestions.getItem(position), false);
        // The position is passed both as the position and as the id.
        place.getOnItemClickListener().onItemClick(list, null, position, position);
    }

    /** Each row shown: its name and type. */
    private List<String> rows(SearchDetails results) {
        RecyclerView list = results.findViewById(R.id.search_recycle);
        List<String> rows = new ArrayList<>();
        // Reads each row through its view holder, which assumes every row is bound;
        // findViewHolderForAdapterPosition gives null for a row that is not.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            // Name and type are joined by a space, giving entries such as "Sai Boys Hostel
            // Hostels".
            rows.add(((TextView) row.findViewById(R.id.ad_name)).getText() + " " + ((TextView) row.findViewById(R.id.ad_type)).getText());
        }
        return rows;
    }

    /**
     * Labels of the sub-type buttons now under dynamic_rb, in order; the list is empty for a tab
     * that has none.
     */
    private List<String> subTypes() {
        RadioGroup group = (RadioGroup) view(R.id.dynamic_rb);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            labels.add(((RadioButton) group.getChildAt(i)).getText().toString());
        }
        return labels;
    }

    private SearchSingleActivity open(SearchDetails results, int position) throws Exception {
        RecyclerView list = results.findViewById(R.id.search_recycle);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Waits until the results screen has started the details activity.
        waitFor(() -> shadowOf(results).peekNextStartedActivity() != null);
        return next(results, SearchSingleActivity.class);
    }

    /**
     * Looks ids up only in the home activity, never in the results or details screens.
     */
    private View view(int id) {
        return home.get().findViewById(id);
    }
}
