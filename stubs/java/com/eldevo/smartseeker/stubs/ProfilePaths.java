package com.eldevo.smartseeker.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the backend's myprofile.php: an account's profile and, for a vendor, its posts
 * (postsdata is "" when there are none); an unknown account gets status fail, data "no vendor found".
 */
class ProfilePaths {
    static void register(Backend b) {
        b.add("myprofile.php", form -> {
            Backend.Account a = b.account(String.valueOf(form.get("userid")));
            if (a == null || !a.type.equals(form.get("usertype"))) {
                return Backend.json("status", "fail", "data", "no vendor found").toString();
            }
            JSONObject user = Backend.json("fname", a.firstname, "lname", a.lastname, "mail", a.email,
                    "mobile", a.mobile, "ReferralId", a.referralId(), "vendor_status", a.vendorStatus,
                    "payment_status", a.paymentStatus);
            JSONArray posts = new JSONArray();
            for (Backend.Post p : b.posts) {
                if (p.vendorId.equals(a.id)) {
                    posts.put(p.toJson());
                }
            }
            return Backend.json("status", "success", "userdata", new JSONArray().put(user),
                    "postsdata", posts.length() == 0 ? "" : posts).toString();
        });
    }
}
