package com.telvitra.android.view;

import com.telronia.android.ecghandle.EDataFile;

import java.util.Comparator;

class SectionComparator implements Comparator<EDataFile> {
    @Override
    public int compare(EDataFile ecg1, EDataFile ecg2) {
        // Later times sort first; equal times compare as equal.
        return Long.compare(ecg2.getTime(), ecg1.getTime());
    }

    private int zuobiao(float index){
        // Rounds to the nearest int, then halves with integer division, so 3.6 gives 4 then 2.
        return Math.round(index)/2;
    }
}
