/*
 * Maps each row of the Item table to an ActiveAndroid model holding a name, five integer band
 * levels, two string values and one integer stored in column eq.
 */
package com.telderia.system.music.equalizer.bassbooster.virtualizer;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "Item")
public class Item extends Model {
    @Column(name = "Name")
    public String name;

    @Column(name = "band0")
    public Integer band0;

    @Column(name = "band1")
    public Integer band1;

    @Column(name = "band2")
    public Integer band2;

    @Column(name = "band3")
    public Integer band3;

    @Column(name = "band4")
    public Integer band4;

    @Column(name = "bb")
    public String bb;

    @Column(name = "vi")
    public String vi;

    /**
     * The field name and the column name differ, so queries must refer to this value as eq, not
     * volume.
     */
    @Column(name = "eq")
    public Integer volume;

    /**
     * ActiveAndroid uses the no-argument constructor to build instances for rows loaded from the
     * database.
     */
    public Item() {
        super();
    }

    /**
     * Only fills the fields; the row is written to the table once save() is called.
     */
    public Item(String name, Integer band0, Integer band1, Integer band2,
                Integer band3, Integer band4, String bb, String vi, Integer volume) {
        super();
        this.name = name;
        this.band0 = band0;
        this.band1 = band1;
        this.band2 = band2;
        this.band3 = band3;
        this.band4 = band4;
        this.bb = bb;
        this.vi = vi;
        this.volume = volume;
    }
}
