package app.game;

public class StartupTask implements Runnable {
    public final GameScene owner;

    @Override
    public void run() {
        if (!owner.hardMode) {
            owner.scriptReader.loadTrack("evt00_data", "ENTRY_00_INIT");
            // At least one step always runs, then it repeats until no track is active.
            do{
                owner.scriptReader.step();
            }while(owner.scriptReader.countActiveTracks()!=0);
        }
        // Cleared in either mode.
        owner.initRunning =false;
    }
    public StartupTask(GameScene owner){
        this.owner=owner;
    }
}
