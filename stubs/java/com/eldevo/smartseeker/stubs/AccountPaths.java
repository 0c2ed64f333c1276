package com.eldevo.smartseeker.stubs;

import java.util.Random;

/**
 * Stand-in for the backend's account paths: otp.php (makes a 6-digit code for a mobile and, standing
 * in for the SMS gateway, prints the SMS to System.out), otpconfirm.php (checks a code against those
 * sent), csignup.php / signup.php (store a customer "User" / vendor "Vendor", refusing a mobile or
 * e-mail already registered), login.php (mobile or e-mail and password), and the two terms pages.
 */
class AccountPaths {
    private static final Random random = new Random();

    static void register(Backend b) {
        b.add("otp.php", form -> {
            String mobile = String.valueOf(form.get("mobile"));
            if (!mobile.matches("[0-9]{10}")) {
                return Backend.json("status", "fail", "msg", "Enter valid mobile number").toString();
            }
            String otp = String.valueOf(100000 + random.nextInt(900000));
            b.otps.put(mobile, otp);
            System.out.println("SMS to " + mobile + ": " + otp + " is your SmartSeeker OTP");
            return Backend.json("status", "success", "otp", otp, "msg", "OTP sent to " + mobile).toString();
        });
        b.add("otpconfirm.php", form -> {
            String mobile = null;
            for (String m : b.otps.keySet()) {
                if (b.otps.get(m).equals(form.get("otp"))) {
                    mobile = m;
                }
            }
            if (mobile == null) {
                return Backend.json("status", "fail", "msg", "Invalid OTP").toString();
            }
            b.otps.remove(mobile);
            return Backend.json("status", "success", "msg", "Mobile number " + mobile + " verified").toString();
        });
        b.add("csignup.php", form -> signup(b, "User", form));
        b.add("signup.php", form -> signup(b, "Vendor", form));
        b.add("login.php", form -> {
            for (Backend.Account a : b.accounts) {
                String name = String.valueOf(form.get("email"));
                if ((name.equals(a.mobile) || name.equalsIgnoreCase(a.email)) && a.pwd.equals(form.get("pwd"))) {
                    a.ip = form.get("ip");
                    if (a.type.equals("Vendor")) {
                        return Backend.json("status", "success", "type", "Vendor", "nickname", a.nickname,
                                "Vendor Id", a.id, "fullname", a.firstname + " " + a.lastname,
                                "email", a.email, "mobile", a.mobile).toString();
                    }
                    return Backend.json("status", "success", "type", "User", "nickname", a.nickname,
                            "userid", a.id).toString();
                }
            }
            return Backend.json("status", "fail", "msg", "Invalid login details").toString();
        });
        b.add("customerterms.html", form -> page("Customer Terms and Conditions",
                "By registering as a customer you agree to give true details and to use a vendor's contact only for your own enquiry."));
        b.add("vendorterms.html", form -> page("Vendor Terms and Conditions",
                "By registering as a vendor you agree to give true details and to post only places you may let."));
    }

    private static String signup(Backend b, String type, java.util.Map<String, String> form) throws Exception {
        for (String key : new String[]{"firstname", "lastname", "nickname", "email", "mobile", "pwd"}) {
            if (form.get(key) == null || form.get(key).isEmpty()) {
                return Backend.json("status", "fail", "msg", "Please enter " + key).toString();
            }
        }
        if (!form.get("pwd").equals(form.get("cpwd"))) {
            return Backend.json("status", "fail", "msg", "Password miss match").toString();
        }
        for (Backend.Account a : b.accounts) {
            if (a.mobile.equals(form.get("mobile"))) {
                return Backend.json("status", "fail", "msg", "Mobile number already registered").toString();
            }
            if (a.email.equalsIgnoreCase(form.get("email"))) {
                return Backend.json("status", "fail", "msg", "Email already registered").toString();
            }
        }
        Backend.Account a = new Backend.Account();
        a.id = b.newId();
        a.type = type;
        a.firstname = form.get("firstname");
        a.lastname = form.get("lastname");
        a.nickname = form.get("nickname");
        a.email = form.get("email");
        a.mobile = form.get("mobile");
        a.pwd = form.get("pwd");
        a.referralid = form.get("referralid");
        a.ip = form.get("ip");
        b.accounts.add(a);
        return Backend.json("status", "success", "msg", "Registered successfully").toString();
    }

    private static String page(String title, String text) {
        return "<html><head><title>" + title + "</title></head><body><h2>" + title + "</h2><p>" + text
                + "</p></body></html>";
    }
}
