package com.eldevo.smartseeker.stubs;

/**
 * Stand-in backend paths for accounts (otp.php, otpconfirm.php, csignup.php, signup.php, login.php). Filled by issue 3.
 */
class AccountPaths {
    static void register(Backend b) {
    }
}
