/*
 * Declares only public static final int constants and no methods. Being compile-time constants,
 * their values are inlined into any class that uses them, so changing one means recompiling those
 * classes.
 */
package androidx.core.ktx.txs.kztdxgxhkiihehchntezoni;

public final class yaljruyrqrrlumluulbbmuwpujppr {
    public static final int BXEKHHYBNS = 845781145;
    public static final int CPXMORUHUA = -1220156761;
    public static final int HBDVSTLCUJ = -264826289;
    public static final int HQEABRGUUK = 555851462;
    public static final int KSPBNSZNIU = -318308246;
    public static final int UFENBNKFYE = -1982746457;
    public static final int VGFCJDWIFN = -1107714511;
    public static final int WBVVGSOQEX = -1210498630;
    public static final int XZEVPUOEUL = -715968552;
}
