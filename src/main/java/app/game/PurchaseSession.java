/*
 * Holds the state of one purchase: four SKU ids, four costs, the host scene, the mode that
 * PurchaseTask switches on and the selected SKU, whose empty default makes mode 8 do nothing.
 */
package app.game;

import java.util.HashSet;
import java.util.List;

public class PurchaseSession {
    public int[] costs=new int[]{50,120,200,300};
    public String[] skuIds = new String[]{"solrevex0000","solrevex0001","solrevex0002","solrevex0003"};
    public List<String> pendingSkus;
    public String[] upgradeSkuData = new String[10];
    public String[] upgradeSkuParam = new String[10];
    public GameScene host;
    public int counter;
    public boolean busy=false;
    public int mode;
    public String selectedSku="";
    public PurchaseSession(GameScene host,int mode,String status){
        new HashSet<>();
        this.host=host;
        this.mode=mode;
    }
    public void clearPendingCallback(){
        // Removes the activity's cancelTask from timerHandler and nulls it, so a second call finds
        // nothing to remove.
        Runnable mCancelTask = host.activity.cancelTask;
        if (mCancelTask != null) {
            host.activity.timerHandler.removeCallbacks(mCancelTask);
            host.activity.cancelTask = null;
        }
    }
}
