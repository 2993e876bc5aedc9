// Stand-in for the country picker library's CountryPicker (a UI library no registry serves; no
// network): a working dialog listing the countries java.util.Locale knows, by their names in the
// default locale, sorted by name; a tap on a row tells the listener the name and the upper-case
// two-letter ISO code. Its views are built in code (no resources).
package com.countrypicker;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class CountryPicker extends DialogFragment {

    private static final String ARG_DIALOG_TITLE = "dialogTitle";

    private CountryPickerListener listener;

    public static CountryPicker newInstance(String dialogTitle) {
        CountryPicker picker = new CountryPicker();
        Bundle args = new Bundle();
        args.putString(ARG_DIALOG_TITLE, dialogTitle);
        picker.setArguments(args);
        return picker;
    }

    public void setListener(CountryPickerListener listener) {
        this.listener = listener;
    }

    /**
     * The country for a two-letter ISO code, in any case; null for a code Locale does not know.
     */
    public static Country countryWithCode(String code, Context context) {
        if (code == null) {
            return null;
        }
        String upper = code.toUpperCase(Locale.US);
        if (!Arrays.asList(Locale.getISOCountries()).contains(upper)) {
            return null;
        }
        return new Country(upper, new Locale("", upper).getDisplayCountry());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title shows only when the dialog's style has one (the app asks for STYLE_NO_TITLE).
        if (getDialog() != null && getArguments() != null) {
            getDialog().setTitle(getArguments().getString(ARG_DIALOG_TITLE));
        }

        final List<Country> countries = allCountries();
        List<String> names = new ArrayList<>();
        for (Country c : countries) {
            names.add(c.getName());
        }

        ListView list = new ListView(getActivity());
        list.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    Country c = countries.get(position);
                    listener.onSelectCountry(c.getName(), c.getCode());
                }
            }
        });
        return list;
    }

    private static List<Country> allCountries() {
        List<Country> countries = new ArrayList<>();
        for (String code : Locale.getISOCountries()) {
            countries.add(new Country(code, new Locale("", code).getDisplayCountry()));
        }
        final Collator collator = Collator.getInstance();
        Collections.sort(countries, new Comparator<Country>() {
            @Override
            public int compare(Country a, Country b) {
                return collator.compare(a.getName(), b.getName());
            }
        });
        return countries;
    }
}
