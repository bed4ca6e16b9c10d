package com.norbetor.petcare;

import com.norbetor.harness.Phone;
import org.junit.Test;
import java.lang.reflect.Field;

public class ProbeTest {
    static Object op(int i, String f) throws Exception {
        Object o = ((Object[]) Phone.get("opponents"))[i];
        Field fl = o.getClass().getDeclaredField(f); fl.setAccessible(true); return fl.get(o);
    }
    static void setOp(String f, Object v) throws Exception {
        for (Object o : (Object[]) Phone.get("opponents")) {
            Field fl = o.getClass().getDeclaredField(f); fl.setAccessible(true); fl.set(o, v);
        }
    }
    static void to(int st) throws Exception { Phone.waitUntil("state " + st, () -> Phone.getInt("state") == st); }
    static void row(int n) throws Exception { for (int i = 0; i < n; i++) Phone.key(-2); Phone.key(-5); }
    @Test
    public void probe() throws Exception {
        long t0 = System.currentTimeMillis();
        Phone.launch("com.norbetor.petcare.CannoApp");
        System.out.println("T launch " + (System.currentTimeMillis() - t0));
        Phone.waitUntil("run", () -> (Boolean) Phone.get("running"));
        Phone.key(-5); to(1);
        row(1); to(11);
        row(3); to(5);   // id 2
        Phone.key(-5); to(6);
        System.out.println("money " + Phone.getInt("money") + " owned " + ((int[]) Phone.get("ownedIds"))[0]);
        row(0); to(9);
        row(1); System.out.println("after buy: state " + Phone.getInt("state") + " rival " + ((int[]) Phone.get("rivalIds"))[0] + " money " + Phone.getInt("money"));
        for (int target : new int[] {60, 90, 45}) {
        row(2); to(2); Phone.key(-5); to(100);
        Phone.waitUntil("go", () -> ((Number) Phone.get("raceClock")).longValue() == -1);
        if (Long.getLong("dist", 0L) > 0) setOp("elapsedMillis", Long.getLong("dist", 0L));
        long t1 = System.currentTimeMillis();
        org.microemu.DisplayAccess d = org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess();
        int maxr = 0;
        while (!(Boolean) Phone.get("raceFinished")) {
            int sp = 100 - (Integer) op(0, "vitality");
            maxr = Math.max(maxr, 100 - (Integer) op(1, "vitality"));
            if (sp < target) {
            int k = (Boolean) Phone.get("autoRun") ? Phone.getInt("startKey") : 49;
            d.keyPressed(k); Thread.sleep(15); d.keyReleased(k); }
            Thread.sleep(15);
        }
        System.out.println("target " + target + " race " + (System.currentTimeMillis() - t1) + " place " + Phone.getInt("finishPlace") + " pressure " + op(0, "pressure") + " r1 " + maxr + " " + op(1,"pressure") + " d " + op(0,"elapsedMillis") + " " + op(1,"elapsedMillis")+ " " + op(2,"elapsedMillis")+ " " + op(3,"elapsedMillis"));
        to(14);
        Phone.key(-5); Phone.waitUntil("6", () -> Phone.getInt("state") == 6 || Phone.getInt("state") == 5);
        if (Phone.getInt("state") == 5) { Phone.key(-5); to(6); }
        }
        Phone.close();
    }
}
