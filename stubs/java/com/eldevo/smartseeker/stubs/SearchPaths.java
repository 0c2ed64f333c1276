package com.eldevo.smartseeker.stubs;

/**
 * Stand-in backend paths for search (places autocomplete, search.php, postcheck.php, contact.php). Filled by issue 4.
 */
class SearchPaths {
    static void register(Backend b) {
    }
}
