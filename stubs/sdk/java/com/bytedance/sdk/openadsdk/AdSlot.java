// Stand-in for the Pangle (CSJ) ad SDK request slot.
package com.bytedance.sdk.openadsdk;

/**
 * Builds only the few fields shown, so any other setting the Pangle SDK's AdSlot.Builder offers
 * cannot be made here.
 */
public class AdSlot {
    public String codeId;
    public boolean supportDeepLink;
    public int imageWidth, imageHeight;

    public static class Builder {
        private final AdSlot slot = new AdSlot();

        public Builder setCodeId(String codeId) {
            slot.codeId = codeId;
            return this;
        }

        public Builder setSupportDeepLink(boolean support) {
            slot.supportDeepLink = support;
            return this;
        }

        public Builder setImageAcceptedSize(int width, int height) {
            slot.imageWidth = width;
            slot.imageHeight = height;
            return this;
        }

        public AdSlot build() {
            return slot;
        }
    }
}
