/*
 * Callback that receives the details of the country a user picked.
 */
package app.country;

public interface CountryPickedListener {
    void onCountrySelected(String name, String isoCode, String dialCode, int flagResId);
}
