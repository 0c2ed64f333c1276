package com.eldevo.smartseeker.stubs;

/**
 * Stand-in backend paths for payments and referrals (showplans.php, referal.php, valuescheck.php, cheq.php, payments.php, pages). Filled by issue 6.
 */
class PaymentPaths {
    static void register(Backend b) {
    }
}
