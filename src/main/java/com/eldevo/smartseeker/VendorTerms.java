package com.eldevo.smartseeker;

/**
 * Shows the vendor terms page the way CustomerTerms shows the customer terms. Back returns to the
 * vendor sign-up form.
 */
public class VendorTerms extends CustomerTerms {

    @Override
    String termsUrl() {
        return "https://service.example/vendorterms.html";
    }
}
