// Stand-in for the terminal's SmartPOS SDK (a device): the tracks of a swiped card.
package com.ftpos.library.smartpos.emv;

public class TrackData {
    private final int track1errode, track2errode, track3errode;
    private final String track1Data, track2Data, track3Data;

    public TrackData(int track1errode, int track2errode, int track3errode,
                     String track1Data, String track2Data, String track3Data) {
        this.track1errode = track1errode;
        this.track2errode = track2errode;
        this.track3errode = track3errode;
        this.track1Data = track1Data;
        this.track2Data = track2Data;
        this.track3Data = track3Data;
    }

    public int getTrack1errode() {
        return track1errode;
    }

    public int getTrack2errode() {
        return track2errode;
    }

    public int getTrack3errode() {
        return track3errode;
    }

    public String getTrack1Data() {
        return track1Data;
    }

    public String getTrack2Data() {
        return track2Data;
    }

    public String getTrack3Data() {
        return track3Data;
    }
}
