package com.telvitra.android.view;

import com.telronia.android.ecghandle.EDataFile;

import java.util.Comparator;

class SectionComparator implements Comparator<EDataFile> {
    @Override
    public int compare(EDataFile ecg1, EDataFile ecg2) {
        // Later times sort first. Equal times return -1 both ways, which breaks the comparator
        // contract, so sorting may throw or order ties unpredictably.
        return ecg1.getTime() < ecg2.getTime() ? 1 : -1;
    }

    private int zuobiao(float index){
        // Rounds to the nearest int, then halves with integer division, so 3.6 gives 4 then 2.
        return Math.round(index)/2;
    }
}
