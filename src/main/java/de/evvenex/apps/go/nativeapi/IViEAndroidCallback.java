package de.evvenex.apps.go.nativeapi;

public interface IViEAndroidCallback
{
    /**
     * Callback, provides different stat
     * 
     * @param frameRateI
     *            - FrameRate the encoder is configured to use.
     * @param bitrateIn
     *            - The current bit rate the encoder is configured to use.
     * @param packetLoss
     *            - Fraction lost (expressed as a percentage) during the last
     *            reporting interval.
     * @param frameRateO
     *            - The frame rate that the decoder is currently using.
     * @param bitrateO
     *            - The current bit rate in bits/second that the decoder is
     *            currently using.
     */
    public int updateStats(int frameRateI, int bitrateIn, int packetLoss,
            int frameRateO, int bitrateO);
}
