/*
 * Every handler shares the Backend's state, and the plans are read once at registration. counts()
 * feeds referal.php, the yearly-plan discount in valuescheck.php and the cheq.php threshold of at
 * least 25 customer and 5 active-vendor referrals. The expected total drops fractions: price 1000,
 * discount 300 (3 vendor referrals) and tax 18 give net 700 and 700 + 700 * 18 / 100 = 826.
 */
package com.eldevo.smartseeker.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the backend's plan, referral and payment paths: showplans.php (the plans and tax of
 * payment/plans.json), referal.php (the sign-ups that named a user's referral id), valuescheck.php
 * (checks a vendor's chosen plan, discount and total), cheq.php (one referral cheque request per
 * customer), and the pages referearn.html, referget.html and advertise.html. payments.php stands in
 * for the billing gateway: a plain page saying no payment was taken; it never marks anyone paid.
 */
class PaymentPaths {
    static void register(Backend b) throws Exception {
        JSONObject plans = new JSONObject(resource("plans.json"));
        int tax = plans.getInt("tax");

        b.add("showplans.php", form -> Backend.json("status", "success", "tax", tax,
                "data", plans.getJSONArray("plans")).toString());

        b.add("referal.php", form -> {
            Backend.Account a = b.account(form.get("userid"));
            if (a == null || !a.type.equals(form.get("usertype"))) {
                return Backend.json("status", "fail", "msg", "No user found").toString();
            }
            int[] c = counts(b, a);
            if (c[0] == 0) {
                return Backend.json("status", "success", "msg", "No data found").toString();
            }
            return Backend.json("status", "success", "msg", "Data found", "totalcount", c[0], "custmercount", c[1],
                    "vendorcount", c[2], "activevendors", c[3], "pendingvendors", c[4]).toString();
        });

        b.add("valuescheck.php", form -> {
            Backend.Account v = b.account(form.get("vendor_id"));
            JSONObject plan = null;
            JSONArray all = plans.getJSONArray("plans");
            for (int i = 0; i < all.length(); i++) {
                if (all.getJSONObject(i).getString("plan name").equals(form.get("plan_name"))) {
                    plan = all.getJSONObject(i);
                }
            }
            String msg;
            if (v == null || !v.type.equals("Vendor")) {
                msg = "no vendor found";
            } else if (plan == null || !String.valueOf(plan.getInt("months")).equals(form.get("plan_duration"))
                    || !String.valueOf(plan.getInt("plan price")).equals(form.get("amount"))) {
                msg = "Amount does not match the plan";
            } else {
                int price = plan.getInt("plan price");
                int discount = number(form.get("discount_amount"));
                int allowed = plan.getInt("months") == 12 ? discount(counts(b, v)[2]) : 0;
                int net = price - discount;
                if (discount != 0 && discount != allowed) {
                    msg = "Discount does not match the referrals";
                } else if (number(form.get("total_amount")) != net + net * tax / 100) {
                    msg = "Total does not match";
                } else {
                    return Backend.json("status", "success", "msg", "Values verified").toString();
                }
            }
            return Backend.json("status", "fail", "msg", msg).toString();
        });

        b.add("cheq.php", form -> {
            Backend.Account a = b.account(form.get("customer_id"));
            String msg;
            if (a == null || !a.type.equals("User")) {
                msg = "No user found";
            } else if (b.cheques.contains(a.id)) {
                msg = "Check Request already sent.";
            } else {
                int[] c = counts(b, a);
                if (c[1] < 25 || c[3] < 5) {
                    msg = "You don't have required referrals to request for check";
                } else {
                    b.cheques.add(a.id);
                    return Backend.json("status", "success", "msg", "Check Request Added Successfully.").toString();
                }
            }
            return Backend.json("status", "fail", "msg", msg).toString();
        });

        b.add("payments.php", form -> {
            Backend.Account v = b.account(form.get("vendor_id"));
            return "<html><body><p>Billing stand-in: no payment was taken for plan " + form.get("plan_name") + " (total "
                    + form.get("total_amount") + "). Vendor " + form.get("vendor_id") + " stays unpaid (payment status "
                    + (v == null ? "unknown" : v.paymentStatus) + ").</p></body></html>";
        });

        for (String page : new String[]{"referearn.html", "referget.html", "advertise.html"}) {
            String html = resource(page);
            b.add(page, form -> html);
        }
    }

    /** Sign-ups that named the account's referral id: total, customers, vendors, active and pending vendors. */
    static int[] counts(Backend b, Backend.Account a) {
        int[] c = new int[5];
        for (Backend.Account r : b.accounts) {
            if (a.referralId().equals(r.referralid)) {
                c[0]++;
                if (r.type.equals("User")) {
                    c[1]++;
                } else {
                    c[2]++;
                    c[r.vendorStatus.equals("Active") ? 3 : 4]++;
                }
            }
        }
        return c;
    }

    /** 3 to 10 vendor referrals give 100 each off the yearly plan. */
    static int discount(int vendors) {
        return vendors >= 3 && vendors <= 10 ? vendors * 100 : 0;
    }

    private static int number(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String resource(String name) throws Exception {
        try (InputStream in = PaymentPaths.class.getResourceAsStream("/payment/" + name)) {
            return new String(Backend.readAll(in), StandardCharsets.UTF_8);
        }
    }
}
