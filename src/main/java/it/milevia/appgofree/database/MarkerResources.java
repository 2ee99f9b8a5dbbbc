/*
 * Static lookup tables that translate between layout view ids, numeric marker types and drawable
 * resource ids. getMarkerType turns one of the thirty amHere view ids into a type from 1 to 30,
 * and getMarkerIcon turns that type into its drawable. getMapIcon and getBigMapIcon pick a small
 * or a large icon, but only for category 100. No method throws on unknown input: getMarkerType
 * returns 0 and the icon lookups return -1.
 */
package it.milevia.appgofree.database;

import it.milevia.appgofree.R;

public class MarkerResources{

    /**
     * Types 1 to 30 come in five groups of six, matching the amHere view-id groups 0x, 1x, 2x, 3x
     * and 4x in getMarkerType; for example, type 8 gives pos2. Any other value returns -1,
     * including the 0 that getMarkerType gives for an unknown view.
     */
    public static int getMarkerIcon(int markerType) {

        int iResource = -1;

        switch(markerType) {

            case 1: iResource = R.drawable.bici; break;
            case 2: iResource = R.drawable.moto; break;
            case 3: iResource = R.drawable.auto; break;
            case 4: iResource = R.drawable.boat; break;
            case 5: iResource = R.drawable.navi; break;
            case 6: iResource = R.drawable.hely; break;
            case 7: iResource = R.drawable.pos1; break;
            case 8: iResource = R.drawable.pos2; break;
            case 9: iResource = R.drawable.pos3; break;
            case 10: iResource = R.drawable.pos4; break;
            case 11: iResource = R.drawable.pos5; break;
            case 12: iResource = R.drawable.pos6; break;
            case 13: iResource = R.drawable.rom1; break;
            case 14: iResource = R.drawable.rom2; break;
            case 15: iResource = R.drawable.rom3; break;
            case 16: iResource = R.drawable.rom4; break;
            case 17: iResource = R.drawable.rom5; break;
            case 18: iResource = R.drawable.rom6; break;
            case 19: iResource = R.drawable.bus1; break;
            case 20: iResource = R.drawable.bus2; break;
            case 21: iResource = R.drawable.bus3; break;
            case 22: iResource = R.drawable.bus4; break;
            case 23: iResource = R.drawable.bus5; break;
            case 24: iResource = R.drawable.bus6; break;
            case 25: iResource = R.drawable.bin1; break;
            case 26: iResource = R.drawable.bin2; break;
            case 27: iResource = R.drawable.bin3; break;
            case 28: iResource = R.drawable.bin4; break;
            case 29: iResource = R.drawable.bin5; break;
            case 30: iResource = R.drawable.bin6; break;

            default: break;
        }

        return iResource;
    }

    /**
     * Only categoryId 100 yields an icon: whatIcon 99 selects c13 and every other value selects
     * c14. For example, (100, 5) gives c14, while (101, 99) gives -1.
     */
    public static int getMapIcon(int categoryId, int whatIcon) {

        int iResource = -1;

        if (categoryId == 100) {

            switch(whatIcon) {

                case 99: iResource = R.drawable.c13; break;

                default: iResource = R.drawable.c14; break;
            }
        }

        return iResource;
    }

    /**
     * Large-icon counterpart of getMapIcon with the same choice: c13_big for whatIcon 99 and
     * c14_big otherwise. It returns -1 whenever categoryId is not 100.
     */
    public static int getBigMapIcon(int categoryId, int whatIcon) {

        int iResource = -1;

        if (categoryId == 100) {

            switch(whatIcon) {
                case 99: iResource = R.drawable.c13_big; break;

                default: iResource = R.drawable.c14_big; break;
            }
        }

        return iResource;
    }

    /**
     * Returns 0 for any view id outside the thirty amHere ids. The switch compiles only while the
     * R.id fields are constant values.
     */
    public static int getMarkerType(int viewId) {

        int markerType = 0;

        switch (viewId){

            // The tens digit of the view id picks the group and the units digit, from 1 to 6,
            // picks the slot. For example, amHere23 is group 2, slot 3, which gives 2*6+3 = 15.
            case R.id.amHere01: markerType = 1; break;
            case R.id.amHere02: markerType = 2; break;
            case R.id.amHere03: markerType = 3; break;
            case R.id.amHere04: markerType = 4; break;
            case R.id.amHere05: markerType = 5; break;
            case R.id.amHere06: markerType = 6; break;
            case R.id.amHere11: markerType = 7; break;
            case R.id.amHere12: markerType = 8; break;
            case R.id.amHere13: markerType = 9; break;
            case R.id.amHere14: markerType = 10; break;
            case R.id.amHere15: markerType = 11; break;
            case R.id.amHere16: markerType = 12; break;
            case R.id.amHere21: markerType = 13; break;
            case R.id.amHere22: markerType = 14; break;
            case R.id.amHere23: markerType = 15; break;
            case R.id.amHere24: markerType = 16; break;
            case R.id.amHere25: markerType = 17; break;
            case R.id.amHere26: markerType = 18; break;
            case R.id.amHere31: markerType = 19; break;
            case R.id.amHere32: markerType = 20; break;
            case R.id.amHere33: markerType = 21; break;
            case R.id.amHere34: markerType = 22; break;
            case R.id.amHere35: markerType = 23; break;
            case R.id.amHere36: markerType = 24; break;
            case R.id.amHere41: markerType = 25; break;
            case R.id.amHere42: markerType = 26; break;
            case R.id.amHere43: markerType = 27; break;
            case R.id.amHere44: markerType = 28; break;
            case R.id.amHere45: markerType = 29; break;
            case R.id.amHere46: markerType = 30; break;

            default: break;
        }

        return markerType;
    }

}
