/*
 * Both handlers share the Backend's posts list and images map. postads.php checks the vendor, its
 * payment status of "1" or "2", the fields its type needs and all four base64 images before it
 * stores anything, so a bad image leaves no post or image behind. postdelete.php removes the post,
 * then each of its images, by stripping IMAGE_HOST from the stored URL.
 */
package com.eldevo.smartseeker.stubs;

import java.util.Base64;

/**
 * Stand-in for the backend's vendor paths: postdelete.php deletes a post of the asking vendor only;
 * postads.php stores a paid, active vendor's ad with its four images (base64 fields image1..image4),
 * which the stand-in then serves at Backend.IMAGE_HOST + name. (myprofile.php is in ProfilePaths.)
 */
class VendorPaths {
    static void register(Backend b) {
        b.add("postdelete.php", form -> {
            Backend.Post p = b.post(String.valueOf(form.get("postid")));
            if (p == null) {
                return Backend.json("status", "fail", "msg", "Post not found").toString();
            }
            if (!p.vendorId.equals(form.get("userid"))) {
                return Backend.json("status", "fail", "msg", "You can delete only your own posts").toString();
            }
            b.posts.remove(p);
            for (String url : p.images) {
                if (url != null) {
                    b.images.remove(url.substring(Backend.IMAGE_HOST.length()));
                }
            }
            return Backend.json("status", "Success", "msg", "Post deleted").toString();
        });

        b.add("postads.php", form -> {
            Backend.Account a = b.account(String.valueOf(form.get("userid")));
            if (a == null || !a.type.equals("Vendor")) {
                return Backend.json("status", "fail", "msg", "no vendor found").toString();
            }
            if (!a.vendorStatus.equals("Active") || !(a.paymentStatus.equals("1") || a.paymentStatus.equals("2"))) {
                return Backend.json("status", "fail", "msg", "Please select a plan and make payment to post ads").toString();
            }
            String type = form.get("type");
            boolean withTName = "Flats".equals(type) || "Villas".equals(type);
            boolean withTFor = withTName || "Hostels".equals(type);
            if (!withTFor && !"Hotels".equals(type)) {
                return Backend.json("status", "fail", "msg", "Unknown type").toString();
            }
            for (String key : new String[]{"bsname", "qty", "sprice", "location", "city", "state",
                    withTName ? "tname" : "bsname", withTFor ? "tfor" : "bsname",
                    "image1", "image2", "image3", "image4"}) {
                if (form.get(key) == null || form.get(key).trim().isEmpty()) {
                    return Backend.json("status", "fail", "msg", "Missing " + key).toString();
                }
            }
            Backend.Post p = new Backend.Post();
            p.postid = b.newId();
            p.vendorId = a.id;
            p.tob = type;
            p.bsname = form.get("bsname");
            p.qty = form.get("qty");
            p.sprice = form.get("sprice");
            p.location = form.get("location");
            p.city = form.get("city");
            p.state = form.get("state");
            p.tname = withTName ? form.get("tname") : "";
            p.tfor = withTFor ? form.get("tfor") : "";
            byte[][] bytes = new byte[4][];
            for (int i = 0; i < 4; i++) {
                try {
                    bytes[i] = Base64.getDecoder().decode(form.get("image" + (i + 1)));
                } catch (IllegalArgumentException e) {
                    return Backend.json("status", "fail", "msg", "Bad image" + (i + 1)).toString();
                }
            }
            for (int i = 0; i < 4; i++) {
                String name = "post" + p.postid + "_" + (i + 1) + ".png";
                b.images.put(name, bytes[i]);
                p.images[i] = Backend.IMAGE_HOST + name;
            }
            b.posts.add(p);
            return Backend.json("status", "success", "msg", "Your ad is posted").toString();
        });
    }
}
