/*
 * Calls the plug-in in the game's order: init with no public key, query the inventory, buy coins,
 * end the connection. It then prints each logged reply; it makes no assertions.
 */
package es.rentatec.noumi;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.onepf.openiab.UnityPlugin;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

// The game's part, under Robolectric: what its scripts call, then what it has received. Run: mvn -q test -Dtest=GameExample
@RunWith(RobolectricTestRunner.class)
public class GameExample {
	@Test
	public void run() {
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		HashMap<String, String> skus = new HashMap<>();
		skus.put("coins", "es.rentatec.noumi.coins_100");
		skus.put("no_ads", "es.rentatec.noumi.no_ads");

		UnityPlugin plugin = UnityPlugin.instance();
		plugin.init("", skus);
		plugin.queryInventory();
		plugin.purchaseProduct("coins");
		plugin.endConnection();

		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
			System.out.println(item.msg);
	}
}
