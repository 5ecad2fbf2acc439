// Stand-in for the Cosmic platform's kd.bos.form.control.EntryGrid (written from this project's callers).
package kd.bos.form.control;

/** An entry grid on a form; keeps the selected row indexes (0-based). */
public class EntryGrid {

    private int[] selectRows = new int[0];

    public int[] getSelectRows() {
        return selectRows;
    }

    public void selectRows(int[] rows) {
        this.selectRows = rows;
    }
}
