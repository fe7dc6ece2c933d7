/*
 * Holds the MEP machine's command settings in three groups: boolean flags, a sequence type, and
 * boolean special functions. loadComandosMep fills them from config/comandosmep.properties inside
 * the running ZK web application; until it is called every boolean is false and the type is NONE.
 * The hex and ASCII getters then encode each group for the machine: flags and special functions as
 * two uppercase hex digits of a bit mask, and the sequence type as a single digit character.
 */
package br.com.norderex.integracoes;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.zkoss.zk.ui.WebApps;

/**
 * Classe para configurar flags, tipo de sequência e funções especiais da máquina MEP
 */
public class ComandosMaquinaMEP {

    // flags
    private final Flag flag = new Flag();
    // Tipo de sequencia
    private final SequenceType sequenceType = new SequenceType();
    // Função especiais
    private final SpecialFunctions specialFunctions = new SpecialFunctions();

    /**
     * Leaves every setting at its default; call loadComandosMep to read the file.
     */
    public ComandosMaquinaMEP() {}

    /**
     * Carrega os comandos a partir do arquivo comandosmep.properties
     * @throws Exception
     */
    public void loadComandosMep() throws Exception {
        // Carrega o arquivo de propriedades
        File file = new File(WebApps.getCurrent().getRealPath("/config/comandosmep.properties"));
        // The path is resolved against the deployed directory of ZK's current web application.
        Properties prop = new Properties();

        // A missing or unreadable file is rethrown with its cause kept, and no setting changes,
        // because all the assignments come after this block.
        try (FileInputStream input = new FileInputStream(file)) {
            prop.load(input);
        } catch (Exception e) {
            throw new Exception("Falha ao obter configurações de comando da máquina MEP: " + e.getMessage(), e);
        }

        // Absent keys take their defaults, and only forceWorkMemory defaults to true. parseBoolean
        // treats anything other than true, in any letter case, as false. Some keys differ from the
        // field names: hideRs232Write sets hideRs232Mask, and infeedRollersRelease and
        // angleDecimals are plural.
        flag.setForceWorkMemory(Boolean.parseBoolean(prop.getProperty("forceWorkMemory", "true")));
        flag.setHideRs232Mask(Boolean.parseBoolean(prop.getProperty("hideRs232Write", "false")));
        flag.setBlockUnloading(Boolean.parseBoolean(prop.getProperty("blockUnloading", "false")));
        flag.setDischargeCartAtEnd(Boolean.parseBoolean(prop.getProperty("dischargeCartAtEnd", "false")));

        // valueOf needs the exact constant name NONE, MANUAL or AUTOMATIC; any other value throws
        // IllegalArgumentException after the flags have already been set.
        sequenceType.setType(SequenceType.TYPE.valueOf(prop.getProperty("type", SequenceType.TYPE.NONE.name())));

        specialFunctions.setAsterisk(Boolean.parseBoolean(prop.getProperty("asterisk", "false")));
        specialFunctions.setVirtualBendingPin(Boolean.parseBoolean(prop.getProperty("virtualBendingPin", "false")));
        specialFunctions.setExclamationMark(Boolean.parseBoolean(prop.getProperty("exclamationMark", "false")));
        specialFunctions.setRay(Boolean.parseBoolean(prop.getProperty("ray", "false")));
        specialFunctions.setGripperInfeed(Boolean.parseBoolean(prop.getProperty("gripperInfeed", "false")));
        specialFunctions.setInfeedRollerRelease(Boolean.parseBoolean(prop.getProperty("infeedRollersRelease", "false")));
        specialFunctions.setJollyString(Boolean.parseBoolean(prop.getProperty("jollyString", "false")));
        specialFunctions.setAngleDecimal(Boolean.parseBoolean(prop.getProperty("angleDecimals", "false")));
    }

    // === Funções utilitárias ===

    /** Flags em formato HEX (ASCII) */
    public String getFlagHex() {
        // Bit values are forceWorkMemory 1, hideRs232Mask 2, blockUnloading 4 and
        // dischargeCartAtEnd 8, and %02X zero-pads the result. For example, forceWorkMemory alone
        // gives 01, and all four give 0F.
        byte b = 0;
        if (flag.isForceWorkMemory()) b |= 1;
        if (flag.isHideRs232Mask()) b |= 2;
        if (flag.isBlockUnloading()) b |= 4;
        if (flag.isDischargeCartAtEnd()) b |= 8;
        return String.format("%02X", b);
    }

    /** Funções especiais em formato HEX (ASCII) */
    public String getSpecialFunctionsHex() {
        // Bits run from asterisk 1 to angleDecimal 128 in declaration order. Setting bit 128 makes
        // the byte negative, but %X on a Byte adds 2^8 to negative values, so angleDecimal alone
        // gives 80 and all eight give FF. Asterisk plus ray gives 1|8 = 9, shown as 09.
        byte b = 0;
        if (specialFunctions.isAsterisk()) b |= 1;
        if (specialFunctions.isVirtualBendingPin()) b |= 2;
        if (specialFunctions.isExclamationMark()) b |= 4;
        if (specialFunctions.isRay()) b |= 8;
        if (specialFunctions.isGripperInfeed()) b |= 16;
        if (specialFunctions.isInfeedRollerRelease()) b |= 32;
        if (specialFunctions.isJollyString()) b |= 64;
        if (specialFunctions.isAngleDecimal()) b |= 128;
        return String.format("%02X", b);
    }

    /** Tipo de sequência em ASCII */
    public String getSequenceTypeAscii() {
        // Sends the enum's digit character, so the default NONE gives "0".
        return String.valueOf(sequenceType.getType().getCode());
    }

    // === Getters ===
    public Flag getFlag() { return flag; }
    /**
     * These getters return the held instances rather than copies, so values set through them
     * change what the hex and ASCII getters produce.
     */
    public SequenceType getSequenceType() { return sequenceType; }
    public SpecialFunctions getSpecialFunctions() { return specialFunctions; }

    // === Classes internas ===
    public static class Flag {
        /**
         * Each field maps to one bit of getFlagHex.
         */
        private boolean forceWorkMemory;
        private boolean hideRs232Mask;
        private boolean blockUnloading;
        private boolean dischargeCartAtEnd;

        public boolean isForceWorkMemory() { return forceWorkMemory; }
        public void setForceWorkMemory(boolean forceWorkMemory) { this.forceWorkMemory = forceWorkMemory; }

        public boolean isHideRs232Mask() { return hideRs232Mask; }
        public void setHideRs232Mask(boolean hideRs232Mask) { this.hideRs232Mask = hideRs232Mask; }

        public boolean isBlockUnloading() { return blockUnloading; }
        public void setBlockUnloading(boolean blockUnloading) { this.blockUnloading = blockUnloading; }

        public boolean isDischargeCartAtEnd() { return dischargeCartAtEnd; }
        public void setDischargeCartAtEnd(boolean dischargeCartAtEnd) { this.dischargeCartAtEnd = dischargeCartAtEnd; }
    }

    public static class SequenceType {
        public enum TYPE {
            NONE('0'), MANUAL('1'), AUTOMATIC('2');

            /**
             * The character that getSequenceTypeAscii sends to the machine.
             */
            private final char code;

            TYPE(char code) { this.code = code; }

            public char getCode() { return code; }
        }

        /**
         * Starts as NONE, which is what the machine receives if loadComandosMep is never called.
         */
        private TYPE type = TYPE.NONE;

        public TYPE getType() { return type; }
        public void setType(TYPE type) { this.type = type; }
    }

    public static class SpecialFunctions {
        /**
         * Each field is one bit of getSpecialFunctionsHex, from 1 for the first field to 128 for
         * the last.
         */
        private boolean asterisk;
        private boolean virtualBendingPin;
        private boolean exclamationMark;
        private boolean ray;
        private boolean gripperInfeed;
        private boolean infeedRollerRelease;
        private boolean jollyString;
        private boolean angleDecimal;

        public boolean isAsterisk() { return asterisk; }
        public void setAsterisk(boolean asterisk) { this.asterisk = asterisk; }

        public boolean isVirtualBendingPin() { return virtualBendingPin; }
        public void setVirtualBendingPin(boolean virtualBendingPin) { this.virtualBendingPin = virtualBendingPin; }

        public boolean isExclamationMark() { return exclamationMark; }
        public void setExclamationMark(boolean exclamationMark) { this.exclamationMark = exclamationMark; }

        public boolean isRay() { return ray; }
        public void setRay(boolean ray) { this.ray = ray; }

        public boolean isGripperInfeed() { return gripperInfeed; }
        public void setGripperInfeed(boolean gripperInfeed) { this.gripperInfeed = gripperInfeed; }

        public boolean isInfeedRollerRelease() { return infeedRollerRelease; }
        public void setInfeedRollerRelease(boolean infeedRollerRelease) { this.infeedRollerRelease = infeedRollerRelease; }

        public boolean isJollyString() { return jollyString; }
        public void setJollyString(boolean jollyString) { this.jollyString = jollyString; }

        public boolean isAngleDecimal() { return angleDecimal; }
        public void setAngleDecimal(boolean angleDecimal) { this.angleDecimal = angleDecimal; }
    }
}
