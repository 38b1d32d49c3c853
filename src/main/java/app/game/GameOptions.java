/*
 * Holds debug option settings: the selected entry, an on switch, a count and the display texts for
 * each option, with no logic of its own.
 */
package app.game;

public class GameOptions {
    public int[] defaults = {-70, 443, 75, 75};
    public int selected;
    public boolean enabled = false;
    public int count;
    /**
     * Each entry is an option label followed by its value texts, such as [OFF] and [ON];
     * single-string entries have no values.
     */
    public String[][] optionTexts = {new String[]{"----------", "", ""}, new String[]{"フラグ操作"}, new String[]{"ﾃﾞﾊﾞｯｸﾞ表示あり", "[OFF]", "[ON]"}, new String[]{"Touch判定表示", "[OFF]", "[ON]"}, new String[]{"画面比率", "[通常]", "[16:9](1138x640)", "[3:2](960x640)", "[4:3](1024x768)"}, new String[]{"らいだま操作", "", ""}, new String[]{"ライダー出現100%", "[OFF]", "[ON]"}, new String[]{"ショッカー出現100%", "[OFF]", "[ON]"}, new String[]{"ボス出現100%", "[OFF]", "[ON]"}, new String[]{"戦闘アクション", "[通常]", "[ポコスカ]", "[構え]", "[必殺]", "[特殊1]", "[特殊2]"}, new String[]{"雪の日チェック", "[OFF]", "[ON]"}, new String[]{"ｺﾚｸｼｮﾝ100%Get", "[OFF]", "[ON]"}, new String[]{"心の消費無し", "[OFF]", "[ON]"}, new String[]{"あいことばﾁｪｯｸ無し", "[OFF]", "[ON]"}, new String[]{"通知テスト(yamada)"}, new String[]{"フォームチェンジ"}, new String[]{"ショッカーラ" + "ンド"}};
    public int index = 0;

    public GameOptions() {
    }
}
