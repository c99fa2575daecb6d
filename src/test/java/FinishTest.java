/*
 * Finishes the last level with its clock at 600 and checks the report's total score and time text.
 * It then confirms the name form and checks the ranking in both the canvas fields and the newest
 * record of the cfg record store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class FinishTest {
    @Test
    public void theReportThenTheClosingSceneThenOkSavesNameAndScoreToTheRanking() throws Exception {
        String report = Phone.finishTheLastLevel(600);
        int score = Phone.world().getScore();
        assertTrue(score > 0);
        // The report must show the same total that getScore returns.
        assertTrue(report, report.contains("总分 " + score));
        assertTrue("a level time of 60 shows the minute", report.contains("本关用时 1分时间奖励"));
        assertEquals(100, Phone.state());

        Displayable form = Phone.display().getCurrent();
        ((TextField) Phone.get(Phone.canvas, "nameField")).setString("ROB");
        Phone.display().commandAction(Phone.command(form, "确定"), form);
        Phone.awaitState(3, 3000);
        assertEquals(1, Phone.intField(Phone.canvas, "rankCount"));
        assertEquals("ROB", ((String[]) Phone.get(Phone.canvas, "playerNames"))[0]);
        assertEquals(score, ((int[]) Phone.get(Phone.canvas, "scores"))[0]);

        RecordStore store = RecordStore.openRecordStore("cfg", false);
        // getNextRecordID() - 1 is the record added last, because record IDs are handed out in
        // increasing order.
        DataInputStream saved = new DataInputStream(new java.io.ByteArrayInputStream(store.getRecord(store.getNextRecordID() - 1)));
        assertEquals("ROB", saved.readUTF());
        // The int and boolean after the first string are read only to reach the first ranking
        // entry's name and score.
        saved.readInt();
        saved.readBoolean();
        assertEquals("ROB", saved.readUTF());
        assertEquals(score, saved.readInt());
    }
}
