package com.example.par.modules.setting.datamodel;

/**
 * One wavelength range of the measurement mode list, such as "PPFD" with "400–700 nm". Built-in
 * rows are marked isDefault and cannot be edited or deleted.
 */
public class WavelengthItem {
    private String name;
    private String range;
    /**
     * Fixed at construction, while name and range can still be changed through the setters.
     */
    private final boolean isDefault;

    /**
     * The range is text shown as given; nothing here parses or checks it.
     */
    public WavelengthItem(String name, String range, boolean isDefault) {
        this.name = name;
        this.range = range;
        this.isDefault = isDefault;
    }

    public String getName() { return name; }
    public String getRange() { return range; }
    public boolean isDefault() { return isDefault; }
    public void setName(String name) { this.name = name; }
    public void setRange(String range) { this.range = range; }
}
