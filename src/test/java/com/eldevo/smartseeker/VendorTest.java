/*
 * Exercises the vendor side against the stubbed Backend. A logged-in vendor reaches the profile or
 * the ad-posting screens from MainActivity's Settings tab through fromSettings; from the profile,
 * myPosts and openRow lead to a post's details, where the post can be deleted. Tests seed accounts
 * and posts, mark vendors as paid, and then read backend.posts, backend.images and
 * MyPostsActivity's static lists to confirm what the screens sent. The helpers follow screen
 * order: myPosts waits until the profile has loaded before clicking, and openRow waits until the
 * row is laid out.
 */
package com.eldevo.smartseeker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.eldevo.smartseeker.stubs.Backend;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;

public class VendorTest extends AppTest {

    /** MainActivity's Settings tab for the logged-in vendor, then one of its buttons. */
    private <T extends Activity> T fromSettings(int button, Class<T> expected) {
        // Builds a new home activity on every call, so the Settings tab reflects the current
        // login.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_settings).performClick();
        // Idles the main looper so the Settings fragment is in place before its button is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(button).performClick();
        return next(main, expected);
    }

    private static String toast() {
        // Gives the text "null" when no toast has been shown.
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    /** The profile once myprofile.php has answered, then its My Posts button. */
    private MyPostsActivity myPosts(ProfileActivity profile) throws Exception {
        // prof_status stays empty until myprofile.php has answered, so its text shows that the
        // profile has loaded.
        waitFor(() -> !text(profile, R.id.prof_status).isEmpty());
        profile.findViewById(R.id.btn_myposts).performClick();
        return next(profile, MyPostsActivity.class);
    }

    private PostsSingleActivity openRow(MyPostsActivity myPosts, int position) throws Exception {
        RecyclerView rv = (RecyclerView) myPosts.findViewById(R.id.my_posts_recycler);
        // The row is scrolled into view first; its holder exists only after layout, hence the
        // wait.
        rv.scrollToPosition(position);
        waitFor(() -> rv.findViewHolderForAdapterPosition(position) != null);
        rv.findViewHolderForAdapterPosition(position).itemView.performClick();
        return next(myPosts, PostsSingleActivity.class);
    }

    @Test
    public void profileShowsTheVendor() throws Exception {
        Backend.Account v = account("Vendor", "9876543210", null);
        loginAs(v);
        ProfileActivity profile = fromSettings(R.id.btn_profile_vendor, ProfileActivity.class);
        // A vendor with no posts gets this toast once the profile has loaded.
        waitFor(() -> "There are no posts".equals(toast()));
        assertEquals("Ravi", text(profile, R.id.prof_name));
        assertEquals("Inactive", text(profile, R.id.prof_status));
        assertEquals("ravi9876543210@mail.com", text(profile, R.id.prof_email));
        assertEquals("9876543210", text(profile, R.id.prof_mobile));
        assertEquals("SV9876543210", text(profile, R.id.prof_rid));
        // With no posts loaded, My Posts is refused with a toast.
        profile.findViewById(R.id.btn_myposts).performClick();
        assertEquals("You have no posts to display", toast());

        ShadowToast.reset();
        // Toasts are cleared so the wait below needs a fresh "There are no posts" toast after
        // closeWhileLoading has run with ProfileActivity.
        closeWhileLoading(ProfileActivity.class);
        waitFor(() -> "There are no posts".equals(toast()));
    }

    @Test
    public void myPostsOpenAPostsDetails() throws Exception {
        Backend.Account v = account("Vendor", "9876543210", null);
        loginAs(v);
        post(v, "Hostels", "Sai Hostel", "4000", "Ameerpet", "Hyderabad", "Telangana", "", "Boys");
        Backend.Post flat = post(v, "Flats", "Green Flats", "12000", "Kondapur", "Hyderabad", "Telangana", "2 BHK", "Family");
        MyPostsActivity myPosts = myPosts(fromSettings(R.id.btn_profile_vendor, ProfileActivity.class));
        assertEquals(2, ((RecyclerView) myPosts.findViewById(R.id.my_posts_recycler)).getAdapter().getItemCount());

        // Row 1 is the Flats post, seeded second, so the flats_ details layout is used.
        PostsSingleActivity single = openRow(myPosts, 1);
        assertEquals("Green Flats", text(single, R.id.bs_flats_name_pdetails));
        assertEquals("Flats", text(single, R.id.bs_flats_type_pdetails));
        assertEquals("Flats Available", text(single, R.id.flats_tView5));
        assertEquals("4", text(single, R.id.bs_flats_qty_pdetails));
        assertEquals("2 BHK", text(single, R.id.bs_flats_tfor_brooms));
        assertEquals("Family", text(single, R.id.bs_flats_tfor_pdetails));
        assertEquals("12000", text(single, R.id.bs_flats_price_pdetails));
        assertEquals("Kondapur", text(single, R.id.bs_flats_loc_pdetails));
        assertEquals("Hyderabad", text(single, R.id.bs_flats_city_pdetails));
        assertEquals("Telangana", text(single, R.id.bs_flats_state_pdetails));
        assertEquals(4, ((ViewPager) single.findViewById(R.id.flats_images_pdetails)).getAdapter().getCount());
        LinearLayout dots = single.findViewById(R.id.dots);
        assertEquals(4, dots.getChildCount());
        // The current page's dot is magenta and the rest are dark grey; moving the pager to page 1
        // moves the highlight from dot 0 to dot 1.
        int magenta = single.getResources().getColor(R.color.magenta);
        assertEquals(magenta, ((TextView) dots.getChildAt(0)).getCurrentTextColor());
        ((ViewPager) single.findViewById(R.id.flats_images_pdetails)).setCurrentItem(1);
        assertEquals(magenta, ((TextView) dots.getChildAt(1)).getCurrentTextColor());
        assertEquals(single.getResources().getColor(R.color.dark_grey), ((TextView) dots.getChildAt(0)).getCurrentTextColor());
        // MyPostsActivity keeps its lists in static fields, and index 1 holds the second post's
        // first image.
        assertEquals(flat.images[0], MyPostsActivity.my_posts_bsImg1.get(1));
    }

    @Test
    public void deleteAPost() throws Exception {
        Backend.Account v = account("Vendor", "9876543210", null);
        loginAs(v);
        post(v, "Hotels", "Taj Inn", "2500", "Banjara Hills", "Hyderabad", "Telangana", "", "");
        PostsSingleActivity single = openRow(myPosts(fromSettings(R.id.btn_profile_vendor, ProfileActivity.class)), 0);
        // Hotels hide the "for" row.
        assertEquals(View.INVISIBLE, single.findViewById(R.id.bs_tfor_pdetails).getVisibility());
        assertEquals("Rooms Available", text(single, R.id.tView5));

        // Deleting asks for confirmation; after OK the post is gone, the profile opens again and
        // reports no posts.
        single.findViewById(R.id.post_delete).performClick();
        clickOk(shown("Your post will be deleted"));
        assertTrue(backend.posts.isEmpty());
        next(single, ProfileActivity.class);
        waitFor(() -> "There are no posts".equals(toast()));
    }

    @Test
    public void unpaidVendorCannotPost() throws Exception {
        loginAs(account("Vendor", "9876543210", null));
        PostAdsActivity ads = fromSettings(R.id.btn_posts_vendor, PostAdsActivity.class);
        // An unpaid vendor who picks a kind and proceeds gets the plan toast, and no form opens.
        ads.findViewById(R.id.rbFlats).performClick();
        ads.findViewById(R.id.post_proceed).performClick();
        shown("Please select a plan and make payment to post ads");
        assertNull(shadowOf(ads).getNextStartedActivity());
    }

    @Test
    public void paidVendorPostsAFlatsAd() throws Exception {
        Backend.Account v = account("Vendor", "9876543210", null);
        loginAs(v);
        // Marking the vendor paid lets proceed open the Flats form.
        backend.markPaid(v.id);
        PostAdsActivity ads = fromSettings(R.id.btn_posts_vendor, PostAdsActivity.class);
        ads.findViewById(R.id.rbFlats).performClick();
        ads.findViewById(R.id.post_proceed).performClick();
        waitFor(() -> shadowOf(ads).peekNextStartedActivity() != null);
        PostAdsFlats form = next(ads, PostAdsFlats.class);

        String[] values = {"Green Flats", "3", "2 BHK", "15000", "Kondapur", "Hyderabad", "Telangana"};
        int[] ids = {R.id.ad_name, R.id.ad_qty, R.id.ad_tname, R.id.ad_price, R.id.ad_location, R.id.ad_city, R.id.ad_state};
        // values and ids are paired by index.
        for (int i = 0; i < ids.length; i++) {
            ((TextView) form.findViewById(ids[i])).setText(values[i]);
        }
        // The second "for" option, which the stored post below shows to be Family.
        form.findViewById(R.id.ad_tfor2).performClick();
        byte[][] bytes = new byte[4][];
        int[] imgs = {R.id.ad_img1, R.id.ad_img2, R.id.ad_img3, R.id.ad_img4};
        for (int i = 0; i < 4; i++) {
            // Each image slot gets its own bytes behind its own content URI, so the uploads can be
            // matched byte for byte.
            bytes[i] = ("picture " + i).getBytes();
            Uri uri = Uri.parse("content://media/external/images/media/" + i);
            shadowOf(form.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes[i]));
            form.findViewById(imgs[i]).performClick();
            // Clicking a slot starts a GET_CONTENT picker, and returning RESULT_OK with the URI
            // acts as choosing that picture.
            Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
            shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        }
        form.findViewById(R.id.ad_post).performClick();
        clickOk(shown("Your ad is posted"));

        assertEquals(1, backend.posts.size());
        Backend.Post p = backend.posts.get(0);
        // The stored fields in this order: vendor id, kind, name, quantity, BHK, "for", price,
        // location, city, state.
        assertEquals(Arrays.asList(v.id, "Flats", "Green Flats", "3", "2 BHK", "Family", "15000", "Kondapur", "Hyderabad", "Telangana"),
                Arrays.asList(p.vendorId, p.tob, p.bsname, p.qty, p.tname, p.tfor, p.sprice, p.location, p.city, p.state));
        for (int i = 0; i < 4; i++) {
            assertTrue(p.images[i].startsWith(Backend.IMAGE_HOST));
            // Each image is stored under IMAGE_HOST plus a key, and that key looks up
            // backend.images, whose bytes must equal the picked picture's.
            assertArrayEquals(bytes[i], backend.images.get(p.images[i].substring(Backend.IMAGE_HOST.length())));
        }
        // After posting, the profile opens and its My Posts list holds the new ad.
        myPosts(next(form, ProfileActivity.class));
        assertEquals(Arrays.asList("Green Flats"), MyPostsActivity.my_posts_bsName);

        // and search finds it
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.tab_flats).performClick();
        ((RadioButton) home.findViewById(R.id.search_rb13kto20k)).setChecked(true);
        home.findViewById(R.id.button_search).performClick();
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        assertEquals(Arrays.asList("Green Flats"), next(home, SearchDetails.class).getIntent().getStringArrayListExtra("i_bs_name"));
    }

    @Test
    public void categoriesOpenTheirForms() throws Exception {
        Backend.Account v = account("Vendor", "9876543210", null);
        loginAs(v);
        backend.markPaid(v.id);
        PostAdsActivity ads = fromSettings(R.id.btn_posts_vendor, PostAdsActivity.class);
        // Proceeding with no kind chosen is refused.
        ads.findViewById(R.id.post_proceed).performClick();
        assertEquals("Please select any one option", toast());
        assertNull(shadowOf(ads).getNextStartedActivity());

        int[] buttons = {R.id.rbHostels, R.id.rbFlats, R.id.rbHotels, R.id.rbHouses};
        Class<?>[] forms = {PostAdsHostels.class, PostAdsFlats.class, PostAdsHotels.class, PostAdsHouses.class};
        for (int i = 0; i < 4; i++) {
            ads.findViewById(buttons[i]).performClick();
            ads.findViewById(R.id.post_proceed).performClick();
            waitFor(() -> shadowOf(ads).peekNextStartedActivity() != null);
            @SuppressWarnings("unchecked")
            Activity form = next(ads, (Class<Activity>) forms[i]);
            int tfor = form.findViewById(R.id.ad_tfor_layout).getVisibility();
            // Only the hotel form sets the "for" section to GONE; the other three show it.
            assertEquals(forms[i] == PostAdsHotels.class ? View.GONE : View.VISIBLE, tfor);
            // The Hostels form labels its first option Boys and, when submitted empty, asks for
            // the hostel name.
            if (forms[i] == PostAdsHostels.class) {
                assertEquals("Boys", text(form, R.id.ad_tfor1));
                form.findViewById(R.id.ad_post).performClick();
                assertEquals("Please enter the Hostel Name", toast());
            }
        }
    }

    @Test
    public void anotherVendorsPostIsNotDeleted() throws Exception {
        Backend.Account owner = account("Vendor", "9000000001", null);
        Backend.Post p = post(owner, "Hostels", "Sai Hostel", "4000", "Ameerpet", "Hyderabad", "Telangana", "", "Boys");
        loginAs(account("Vendor", "9876543210", null));
        Intent i = new Intent();
        String[][] lists = {{"i_post_id", p.postid}, {"i_bs_name", p.bsname}, {"i_bs_type", p.tob}, {"i_bs_qty", p.qty},
                {"i_bs_loc", p.location}, {"i_bs_price", p.sprice}, {"i_bs_tname", p.tname}, {"i_bs_tfor", p.tfor},
                {"i_bs_city", p.city}, {"i_bs_state", p.state}, {"i_bs_img1", p.images[0]}, {"i_bs_img2", p.images[1]},
                {"i_bs_img3", p.images[2]}, {"i_bs_img4", p.images[3]}};
        // Each field goes in as a one-element list extra, so the owner's post opens directly under
        // another vendor's login without going through the profile.
        for (String[] l : lists) {
            i.putStringArrayListExtra(l[0], new ArrayList<>(Arrays.asList(l[1])));
        }
        PostsSingleActivity single = Robolectric.buildActivity(PostsSingleActivity.class, i).setup().get();
        single.findViewById(R.id.post_delete).performClick();
        // The delete is refused with a toast and the post stays in the backend.
        waitFor(() -> "You can delete only your own posts".equals(toast()));
        assertEquals(1, backend.posts.size());
    }
}
