package com.telvarix.ethiopian_music;

public final class Manifest {

    public static final class permission {
        /**
         * Holds a permission name under the com.valletor.amharic_music prefix.
         */
        public static final String C2D_MESSAGE = "com.valletor.amharic_music.permission.C2D_MESSAGE";
    }
}
