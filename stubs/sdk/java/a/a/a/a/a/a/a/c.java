// Stand-in for the mobius ad core (names as its callers use them): the slot parameters of one ad request.
package a.a.a.a.a.a.a;

public class c {
    public final String slotId;
    public final int width, height, adType;

    public c(String slotId, int width, int height, int adType) {
        this.slotId = slotId;
        this.width = width;
        this.height = height;
        this.adType = adType;
    }
}
