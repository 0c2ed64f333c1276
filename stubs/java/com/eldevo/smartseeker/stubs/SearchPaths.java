package com.eldevo.smartseeker.stubs;

import org.json.JSONArray;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the backend's search paths: search.php (posts by type, price band, place and
 * type-for), postcheck.php (has this user contacted this post), contact.php (records a contact and
 * gives the vendor's mobile); and for Google's Places Autocomplete web service
 * (/maps/api/place/autocomplete/json, a GET: input, key), which suggests the places listed in
 * stubs/resources/places.txt whose words start with the input. Keys are not checked.
 */
class SearchPaths {
    static void register(Backend b) throws Exception {
        List<String> places = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                SearchPaths.class.getResourceAsStream("/places.txt"), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (!line.trim().isEmpty() && !line.startsWith("#")) {
                    places.add(line.trim());
                }
            }
        }
        b.add("json", form -> {
            String input = form.get("input");
            if (input == null || input.trim().isEmpty()) {
                return Backend.json("predictions", new JSONArray(), "status", "INVALID_REQUEST").toString();
            }
            JSONArray predictions = new JSONArray();
            for (String place : places) {
                if ((" " + place.toLowerCase()).contains(" " + input.trim().toLowerCase())) {
                    predictions.put(Backend.json("description", place));
                }
            }
            return Backend.json("predictions", predictions,
                    "status", predictions.length() == 0 ? "ZERO_RESULTS" : "OK").toString();
        });

        b.add("search.php", form -> {
            JSONArray data = new JSONArray();
            for (Backend.Post p : b.posts) {
                if (p.tob.equals(form.get("type")) && inBand(p.sprice, form.get("pband"))
                        && matches(p.state, form.get("state")) && matches(p.city, form.get("city"))
                        && matches(p.location, form.get("location")) && matches(p.tfor, form.get("typefor"))) {
                    data.put(p.toJson());
                }
            }
            if (data.length() == 0) {
                return Backend.json("status", "fail", "msg", "No posts found for your search").toString();
            }
            return Backend.json("status", "success", "data", data).toString();
        });

        b.add("postcheck.php", form -> {
            Backend.Post p = b.post(String.valueOf(form.get("postid")));
            if (p != null && b.contacts.contains(form.get("userid") + "/" + p.postid)) {
                return Backend.json("status", "Success", "msg", "contacted",
                        "mobile", b.account(p.vendorId).mobile).toString();
            }
            return Backend.json("status", "fail", "msg", "not contacted").toString();
        });

        b.add("contact.php", form -> {
            Backend.Account a = b.account(String.valueOf(form.get("userid")));
            Backend.Post p = b.post(String.valueOf(form.get("postid")));
            if (a == null || !a.type.equals(form.get("usertype"))) {
                return Backend.json("status", "fail", "message", "Please login before contacting vendor").toString();
            }
            if (p == null) {
                return Backend.json("status", "fail", "message", "This post is no longer available").toString();
            }
            b.contacts.add(a.id + "/" + p.postid);
            return Backend.json("status", "success", "mobile", b.account(p.vendorId).mobile,
                    "message", "The vendor has your request; call them on the number shown").toString();
        });
    }

    /** A field not sent matches every post; a sent one must equal the post's, ignoring case. */
    private static boolean matches(String value, String sent) {
        return sent == null || sent.equalsIgnoreCase(value);
    }

    /**
     * The bands, from their names, on the post's price in rupees: "2k-5k" 2000 to 5000, "5k-13k"
     * above 5000 to 13000, "13-20k" above 13000 to 20000, "20k-above" above 20000. A price below
     * 2000 or not a number is in no band.
     */
    private static boolean inBand(String sprice, String band) {
        double price;
        try {
            price = Double.parseDouble(sprice.trim());
        } catch (RuntimeException e) {
            return false;
        }
        if ("2k-5k".equals(band)) {
            return price >= 2000 && price <= 5000;
        } else if ("5k-13k".equals(band)) {
            return price > 5000 && price <= 13000;
        } else if ("13-20k".equals(band)) {
            return price > 13000 && price <= 20000;
        } else if ("20k-above".equals(band)) {
            return price > 20000;
        }
        return false;
    }
}
