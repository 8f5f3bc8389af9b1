/**
 * The stage task GameMain.scheduleTeleport puts on a Timer. It runs one stage's loading work off
 * the paint thread, changes to the scene that follows it, and then sets stageDone. The
 * scenes kept for stages 3, 5, 9, 10 and 11 come from openTeleport's scene.
 */
final class GameMenu extends java.util.TimerTask {
    private final GameMain game;
    private final byte stage;

    GameMenu(final GameMain game, final byte stage) {
        this.game = game;
        this.stage = stage;
    }

    public final void run() {
        switch (this.stage) {
            case 0: {
                // The splash starts this; the logo scene moves on once stageDone is set.
                this.game.onLoadDatabase();
                break;
            }
            case 1: {
                // The title reads the save summaries that this step loads.
                this.game.onLoadEffects();
                MessageBox.changeScene((byte)2);
                break;
            }
            case 3: {
                // The promotion page is left for the title: like stage 5, the level goes and the
                // title art comes back.
                GameMain.hideLoading();
                this.game.onExit();
                MessageBox.changeScene(GameMain.getPendingScene(this.game));
                break;
            }
            case 4: {
                this.game.onLoadFinished();
                MessageBox.changeScene((byte)13);
                break;
            }
            case 5: {
                this.game.onExit();
                MessageBox.changeScene(GameMain.getPendingScene(this.game));
                break;
            }
            case 6: {
                this.game.onSwitchIn();
                MessageBox.changeScene((byte)13);
                break;
            }
            case 7: {
                this.game.enterBattle();
                MessageBox.changeScene((byte)22);
                break;
            }
            case 8: {
                GameMain.leaveBattle();
                GameMain.onLevelReady();
                MessageBox.changeScene((byte)7);
                break;
            }
            case 9:
            case 10: {
                MessageBox.changeScene(GameMain.getPendingScene(this.game));
                break;
            }
            case 11: {
                this.game.onRestart();
                MessageBox.changeScene(GameMain.getPendingScene(this.game));
                break;
            }
            case 12: {
                // finishMessage set msgState 5 to hold keys and scripts until this stage. The
                // promotion page needs its keys, so the hold ends here.
                GameMain.showLoading();
                MessageBox.msgState = 0;
                MessageBox.changeScene((byte)115);
                break;
            }
        }
        GameMain.stageDone = true;
    }
}
