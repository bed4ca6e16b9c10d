package com.norbetor.cannon;

import com.norbetor.harness.Phone;
import org.junit.Test;

public class ExploreTest {
    static void st(String tag) throws Exception {
        Thread.sleep(300);
        int[] f = (int[]) Phone.get("firstSlots"), s = (int[]) Phone.get("secondSlots");
        System.out.println(tag + " screen=" + Phone.getInt("screen") + " cursor=" + Phone.getInt("cursor") + " items=" + Phone.getInt("itemCount")
            + " coins=" + Phone.getInt("coins") + " stage=" + Phone.getInt("stage") + " rank=" + Phone.getInt("rank") + " round=" + Phone.getInt("round")
            + " slots=" + java.util.Arrays.toString(f) + java.util.Arrays.toString(s) + " spare=" + Phone.getInt("spareSlot") + " prev=" + Phone.getInt("previousSlot")
            + " go=" + Phone.get("gameOver") + " use=" + Phone.getInt("useCount") + " pen=" + Phone.getInt("penalty") + " prev=" + Phone.getInt("previousScreen") + " mode=" + Phone.getInt("menuMode") + " listY=" + Phone.getInt("listY") + " act0=" + ((int[]) Phone.get("menuActions"))[0]);
    }
    static void down(int n) throws Exception { for (int i = 0; i < n; i++) Phone.key(-2); }
    static Object[] r;
    static java.lang.reflect.Field bal, en;
    static void race(boolean win) throws Exception {
        Phone.waitUntil("race", () -> Phone.getInt("screen") == 100);
        Phone.waitUntil("go", () -> !(Boolean) Phone.get("waiting"));
        r = (Object[]) Phone.get("runners");
        bal = r[0].getClass().getDeclaredField("balance"); bal.setAccessible(true);
        en = r[0].getClass().getDeclaredField("energy"); en.setAccessible(true);
        Thread.sleep(1200);
        bal.set(r[0], win ? 3000L : 400000L);
        for (int i = 1; i < 4; i++) bal.set(r[i], win ? 400000L : 3000L);
        en.set(r[0], win ? 50 : 100);
        Phone.waitUntil("fin", () -> (Boolean) Phone.get("raceFinished"));
        Phone.waitUntil("res", () -> Phone.getInt("screen") != 100);
    }
    @Test
    public void explore2() throws Exception {
        Phone.launch("com.norbetor.cannon.CannoApp");
        Phone.waitUntil("ready", () -> Boolean.TRUE.equals(Phone.get("ready")));
        Phone.key(-5); Phone.waitUntil("menu", () -> Phone.getInt("screen") == 1);
        Phone.key(-2); Phone.key(-5); down(1); Phone.key(-5); st("cups");
        Phone.key(-5); st("team"); Phone.key(-2); Phone.key(-5); st("quit");
        Phone.key(-7); st("back");
        Phone.key(-2); Phone.key(-5); Phone.key(-2); Phone.key(-5); st("saved+quit");
        Phone.set("coins", 77);
        Phone.close();
        Phone.restart();
        Phone.waitUntil("ready", () -> Boolean.TRUE.equals(Phone.get("ready")));
        st("restarted");
        Phone.key(-5); Phone.waitUntil("menu", () -> Phone.getInt("screen") == 1);
        Phone.key(-2); Phone.key(-5); st("cups");
        Phone.key(-5); Phone.key(-2); Phone.key(-5); st("quit"); down(2); Phone.key(-5); st("start over?");
        Phone.key(-5); st("no");
        Phone.key(-2); Phone.key(-5); down(2); Phone.key(-5); Phone.key(-2); Phone.key(-5); st("yes");
        Phone.key(-5); st("menu");
        down(2); Phone.key(-5); st("tutorial");
        for (int k = 0; k < 8 && Phone.getInt("screen") == 99; k++) { Phone.set("phaseEnd", 0L); Thread.sleep(300); System.out.println("step " + Phone.getInt("penalty") + " timed=" + Phone.get("timed") + " screen=" + Phone.getInt("screen")); }
        st("after tutorial");
        down(2); Phone.key(-5); st("tutorial again"); Phone.key(48); st("gave up tutorial");
        for (int lv = 1; lv <= 3; lv++) { Phone.key(-5); down(lv); Phone.key(-5); st("pre level"); Phone.key(-5); Phone.waitUntil("race", () -> Phone.getInt("screen") == 100);
          Object[] r = (Object[]) Phone.get("runners"); java.lang.reflect.Field m = r[1].getClass().getDeclaredField("maxLevel"); m.setAccessible(true);
          System.out.println("level " + lv + " rival max " + m.get(r[1])); Phone.key(48); st("gave up"); }
        Phone.key(-5); st("levels"); 
        Phone.key(-7); st("back from levels");
        down(3); Phone.key(-5); Phone.waitUntil("exit", () -> !Phone.running());
        System.out.println("exited");
    }
    @Test
    public void explore1() throws Exception {
        Phone.launch("com.norbetor.cannon.CannoApp");
        Phone.waitUntil("ready", () -> Boolean.TRUE.equals(Phone.get("ready")));
        st("start");
        Phone.key(-5); Phone.waitUntil("menu", () -> Phone.getInt("screen") == 1);
        st("menu");
        Phone.key(-2); Phone.key(-5); st("select card");
        down(3); Phone.key(-5); st("cups");
        Phone.key(-5); st("team");
        Phone.key(-5); st("shop");
        down(1); Phone.key(-5); st("buy card0");
        down(1); Phone.key(-5); st("sell screen");
        down(1); Phone.key(-5); st("sold");
        Phone.key(-5); st("shop");
        down(2); Phone.key(-5); st("buy card1");
        down(3); Phone.key(-5); st("train screen");
        down(2); Phone.key(-5); st("trained power");
        System.out.println("power " + java.util.Arrays.toString((short[]) Phone.get("power")));
        down(2); Phone.key(-5); st("pre-race");
        Phone.key(-5); race(true); st("result");
        Phone.key(-5); st("cups"); Phone.key(-5); st("team");
        down(2); Phone.key(-5); st("pre-race2");
        Phone.key(-5); race(false); st("result lost");
        Phone.key(-5); st("after lost");
        Phone.set("stage", 8);
        Phone.key(-2); Phone.key(-2); Phone.key(-5); st("pre final");
        for (int k = 0; k < 3; k++) { Phone.key(-5); race(true); st("after final round " + k); }
        Phone.key(-5); st("cups"); Phone.key(-5); st("menu");
        Phone.close();
    }
}
