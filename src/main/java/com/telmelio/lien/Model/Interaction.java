/*
 * A soul's trigger-and-response pair, stored as two comma-separated strings in the interactions
 * table. The two split helpers turn those strings into mutable lists. isMatchTriggerWord and
 * getRandomResponseWord both compare input against each trigger with exact, case-sensitive
 * equality. On a match, getRandomResponseWord returns one response chosen at random.
 */
package com.telmelio.lien.Model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

@Table(name = "interactions")
public class Interaction extends Model {

    @Column(name = "soul", onDelete=Column.ForeignKeyAction.CASCADE, onUpdate=Column.ForeignKeyAction.CASCADE)
    public Soul soul;

    /**
     * Holds comma-separated triggers: "hi,hello" gives the triggers "hi" and "hello". The empty
     * default yields no triggers.
     */
    @Column(name = "trigger_words")
    public String trigger_words = "";

    /**
     * The field name differs from its column name "response_word", and queries must use the column
     * name.
     */
    @Column(name = "response_word")
    public String response_words = "";


    public static List<Interaction> findBySoul(long soul_id) {
        return new Select().from(Interaction.class).where("soul = ?", soul_id).execute();
    }

    public static List<Interaction> findBySoul(Soul soul) {
        return findBySoul(soul.getId());
    }


    /**
     * StringUtils.split drops empty tokens but keeps spaces, so "a,,b " becomes ["a", "b "].
     * Copying into an ArrayList makes the list mutable, so callers can shuffle it.
     */
    public List<String> convertToArrayTheResponseWord() {
        String[] words = StringUtils.split(response_words, ",");
        return new ArrayList<>(
                Arrays.asList(words)
        );
    }

    /**
     * Convert the trigger word field to a List format.
     *
     * @return list format field value is available here
     */
    public List<String> convertToArrayTheTriggerWord() {
        // 分割
        String[] words = StringUtils.split(trigger_words, ",");
        return new ArrayList<>(
                Arrays.asList(words)
        );
    }


    /**
     * The responses are shuffled first, so on a match the first element is a random pick. Example:
     * with triggers "hi,yo", responses "a,b,c" and input "yo", the result is one of a, b or c. The
     * result is null when no trigger matches or there are no responses.
     */
    public String getRandomResponseWord(String input_msg) {
        List<String> response_list = convertToArrayTheResponseWord();
        Collections.shuffle(response_list);

        for (String trigger_word : convertToArrayTheTriggerWord()) {
            if ((trigger_word.equals(input_msg)) && (!response_list.isEmpty())) {
                return response_list.get(0);
            }
        }

        return null;
    }


    /**
     * 引数のメッセージ文字がトリガー文字なのかどうかを知ること
     *
     * @param str a character string to try matching
     * @return true if matching, false otherwise
     */
    public boolean isMatchTriggerWord(String str) {

        // Calls str.equals, so str must be non-null. An empty trigger list gives false.
        for (String trigger_word : convertToArrayTheTriggerWord()) {
            if (str.equals(trigger_word)) {
                return true;
            }
        }

        return false;
    }

}
