// Stand-in for the mobius ad core (names as its callers use them): builds the slot parameters of a request.
package a.a.a.a.a.b.d;

public class c {
    public static a.a.a.a.a.a.a.c a(String slotId, int width, int height, int adType) {
        return new a.a.a.a.a.a.a.c(slotId, width, height, adType);
    }
}
