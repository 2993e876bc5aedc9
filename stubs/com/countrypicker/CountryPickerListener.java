// Stand-in for the country picker library's CountryPickerListener (a UI library no registry
// serves; no network): told the country tapped in CountryPicker.
package com.countrypicker;

public interface CountryPickerListener {

    void onSelectCountry(String name, String code);
}
