// Stand-in for the country picker library's Country (a UI library no registry serves; no
// network): a two-letter ISO code and its name in the default locale.
package com.countrypicker;

public final class Country {

    private final String code;
    private final String name;

    Country(String code, String name) {
        this.code = code;
        this.name = name;
    }

    String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
