package net.minecraft;

/**
 * Stand-in for the game's server data: a server-list entry's name and address, and what its last
 * ping found.
 */
public class class_642 {
    public String field_3752;
    public String field_3761;
    public long field_3758;
    public class_2561 field_3757;

    public class_642(String name, String address) {
        this.field_3752 = name;
        this.field_3761 = address;
    }
}
