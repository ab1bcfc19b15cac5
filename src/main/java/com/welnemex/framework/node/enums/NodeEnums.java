/*
 * Maps between integer codes and the enums that describe modules: quiet mode, module type and
 * module subtype, plus a plain set of module locations. The codes are fixed by the switch
 * statements and not by declaration order, so ordinal() does not give any code. The subtype lookup
 * needs the module type as well, because the same code names different subtypes under different
 * types. Codes with no match fall back to UNKNOWN or NONE rather than throwing.
 */
package com.welnemex.framework.node.enums;

import org.jetbrains.annotations.NotNull;

public class NodeEnums {
    public enum QuietModeSetting {
        UNKNOWN, QUIET, NORMAL;

        @NotNull
        public Integer toInteger() {
            // Round trip: QUIET gives 1, NORMAL gives 0 and UNKNOWN gives 255, which fromInteger
            // maps back to UNKNOWN.
            switch(this) {
                case UNKNOWN:
                    return 255;
                case QUIET:
                    return 1;
                case NORMAL:
                    return 0;
            }

            // This line is not reached for any of the three constants, but the compiler requires a
            // return after a switch over an enum.
            return 255;
        }

        @NotNull
        public static QuietModeSetting fromInteger(int arg) {
            switch(arg) {
                case 0:
                    return NORMAL;
                case 1:
                    return QUIET;
                default:
                    return UNKNOWN;
            }
        }

    }


    public enum ModuleLocation {
        Motion,
        PortA,
        PortB
    }

    public enum ModuleSubType {
        NONE, Chroma10, Chroma12, Chroma11, Chroma13, Chroma20, Chroma21, Chroma30, CO, CL2, SO2, NO, NO2, H2S, CO2, THERMA_PRO;

        /**
         * Example: code 1 gives Chroma11 under CHROMA but CL2 under OXA, and code 2 gives
         * THERMA_PRO only under THERMA. Any other pair, including every code under the remaining
         * types, returns NONE. A null code throws NullPointerException when it is unboxed.
         */
        @NotNull
        public static ModuleSubType fromInteger(ModuleType t, Integer b) {

            if(t == ModuleType.CHROMA && (b.intValue() == 1)) return Chroma11;

            if(t == ModuleType.CHROMA && (b.intValue() == 0)) return Chroma10;
            if (t == ModuleType.CHROMA && (b.intValue() == 2)) return Chroma12;
            if (t == ModuleType.CHROMA && (b.intValue() == 3)) return Chroma13;
            if (t == ModuleType.CHROMA && (b.intValue() == 4)) return Chroma20;
            if (t == ModuleType.CHROMA && (b.intValue() == 5)) return Chroma21;
            // Chroma30 uses code 0x30 (48), not 6, so it does not continue the run of codes 0 to
            // 5.
            if (t == ModuleType.CHROMA && (b.intValue() == 0x30)) return Chroma30;

            if(t==ModuleType.OXA && (b.intValue() == 0)) return CO;

            if(t==ModuleType.OXA && (b.intValue() == 1)) return CL2;

            if(t==ModuleType.OXA && (b.intValue() == 2)) return SO2;

            if(t==ModuleType.OXA && (b.intValue() == 3)) return NO;

            if(t==ModuleType.OXA && (b.intValue() == 4)) return NO2;

            if(t==ModuleType.OXA && (b.intValue() == 5)) return H2S;

            if(t==ModuleType.OXA && (b.intValue() == 6)) return CO2;

            if(t==ModuleType.THERMA && (b.intValue() == 2)) return THERMA_PRO;

            return NONE;
        }

    }

    public enum ModuleType {
        LUMA,
        CLIMA,
        THERMA,
        OXA,
        GPS,
        THERMOCOUPLE,
        CLIMAPRO,
        CHROMA,
        ARRTHERM,
        BARCODE,
        IO,
        NONE,
        MOTION,
        ACCELEROMETER,
        UNKNOWN;

        @NotNull
        public static ModuleType fromInteger( int type ) {
            // Codes 11 and 12, and every other value not listed, return UNKNOWN. A byte 0xfe that
            // has been sign-extended arrives as -2 and also gives UNKNOWN, so MOTION is reached
            // only with the unsigned value 254.
            switch( type ) {
                case -1:
                    return NONE;
                case 0:
                    return LUMA;
                case 1:
                    return CLIMA;
                case 2:
                    return THERMA;
                case 3:
                    return OXA;
                case 4:
                    return CHROMA;
                case 5:
                    return ARRTHERM;
                case 6:
                    return GPS;
                case 7:
                    return THERMOCOUPLE;
                case 8:
                    return CLIMAPRO;
                case 9:
                    return BARCODE;
                case 10:
                    return IO;
                case 13:
                    return ACCELEROMETER;
                case 0xfe:
                    return MOTION;
                default:
                    return UNKNOWN;
            }
        }

        /**
         * Each constant that fromInteger can return, other than UNKNOWN, gives back the code that
         * fromInteger maps to it; for example, THERMOCOUPLE gives 7 and MOTION gives 254.
         */
        public int toInteger() {
            switch( this ) {
                case LUMA:
                    return 0;
                case CLIMA:
                    return 1;
                case THERMA:
                    return 2;
                case OXA:
                    return 3;
                case CHROMA:
                    return 4;
                case ARRTHERM:
                    return 5;
                case GPS:
                    return 6;
                case THERMOCOUPLE:
                    return 7;
                case CLIMAPRO:
                    return 8;
                case BARCODE:
                    return 9;
                case IO:
                    return 10;
                case NONE:
                    return -1;
                case MOTION:
                    return 0xfe;
                case ACCELEROMETER:
                    return 13;
                case UNKNOWN:
                    return 0xfe;
                default:
                    return 0xfe;
            }
        }
    }
}
