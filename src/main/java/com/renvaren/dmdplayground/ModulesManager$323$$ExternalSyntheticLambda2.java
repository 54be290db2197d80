/*
 * Adapts a call on a ModulesManager$323 instance into a Consumer. The constructor captures that
 * instance plus eleven values, and each accept call passes those eleven, in constructor order, to
 * one method on the captured instance, followed by the accepted element cast to GpxPoint. The
 * captured int array, lists and sets are the same objects on every call, so any changes the target
 * method makes to them carry over from one element to the next.
 */
package com.renvaren.dmdplayground;

import com.renvaren.dmdplayground.map.gpx.GpxFile;
import com.renvaren.dmdplayground.map.gpx.GpxPoint;
import com.renvaren.dmdplayground.map.gpx.GpxRoute;

import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

public final /* synthetic */ class ModulesManager$323$$ExternalSyntheticLambda2 implements Consumer {
    public final /* synthetic */ ModulesManager$323 f$0;
    public final /* synthetic */ GpxFile f$1;
    public final /* synthetic */ Set f$10;
    public final /* synthetic */ List f$11;
    public final /* synthetic */ List f$2;
    public final /* synthetic */ int[] f$3;
    public final /* synthetic */ int f$4;
    public final /* synthetic */ GpxRoute f$5;
    public final /* synthetic */ String f$6;
    public final /* synthetic */ String f$7;
    public final /* synthetic */ Set f$8;
    public final /* synthetic */ ModulesManager.RepairSeg f$9;

    public /* synthetic */ ModulesManager$323$$ExternalSyntheticLambda2(ModulesManager$323 outer, GpxFile gpxFile, List list, int[] holder, int i, GpxRoute gpxRoute, String firstText, String secondText, Set set, ModulesManager.RepairSeg repairSeg, Set secondSet, List secondList) {
        this.f$0 = outer;
        this.f$1 = gpxFile;
        this.f$2 = list;
        this.f$3 = holder;
        this.f$4 = i;
        this.f$5 = gpxRoute;
        this.f$6 = firstText;
        this.f$7 = secondText;
        this.f$8 = set;
        this.f$9 = repairSeg;
        this.f$10 = secondSet;
        this.f$11 = secondList;
    }

    @Override
    public final void accept(Object obj) {
        // A non-GpxPoint argument fails here with ClassCastException before the target method
        // runs.
        this.f$0._lambda$onError$1$com_renvaren_dmdplayground_ModulesManager$323(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, (GpxPoint) obj);
    }
}
