package com.eldevo.smartseeker.stubs;

/**
 * Stand-in backend paths for vendor (myprofile.php, postdelete.php, posting an ad). Filled by issue 5.
 */
class VendorPaths {
    static void register(Backend b) {
    }
}
