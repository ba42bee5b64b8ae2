/*
 * Keeps an undo/redo history of editing operations, each paired with the path of a bitmap snapshot
 * saved to the app data directory. A cursor, currentIndex, marks the last applied entry. Adding an
 * entry drops anything after the cursor and deletes those snapshot files, while entries after the
 * cursor stay available for redo. Index 0 holds a base entry created with
 * Operation(Integer.MAX_VALUE) by resetWithBitmap or insertOperation, and the getters that start
 * at 1 skip it. A separate copy vector snapshots the history on demand so single positions can be
 * replaced without touching the live list.
 */
package com.ixlevia.photostudio.utils;

import android.graphics.Bitmap;
import android.widget.Toast;

import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.data.Operation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.Vector;

public abstract class OperationsManager {

    /**
     * Value pair of an operation and its snapshot path; equals and hashCode compare both fields
     * and treat two nulls as equal.
     */
    public static class Pair implements Serializable {
        private static final long serialVersionUID = -8927807686564166600L;

        private Operation operation;
        private String filePath;

        Pair(Operation operation, String filePath) {
            this.operation = operation;
            this.filePath = filePath;
        }
        
        public static Pair create(Operation operation, String filePath) {
            return new Pair(operation, filePath);
        }

        public Operation getOperation() {
            return operation;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Pair pair = (Pair) o;

            if (operation != null ? !operation.equals(pair.operation) : pair.operation != null) return false;
            return filePath != null ? filePath.equals(pair.filePath) : pair.filePath == null;

        }

        @Override
        public int hashCode() {
            int result = operation != null ? operation.hashCode() : 0;
            result = 31 * result + (filePath != null ? filePath.hashCode() : 0);
            return result;
        }
    }

    /**
     * -1 means the history is empty; otherwise it indexes the current entry, and entries above it
     * are redoable.
     */
    private int currentIndex = -1;
    private final Vector<Pair> operations = new Vector<>();
    private Vector<Pair> operationsCopy = new Vector<>();
    private final Vector<Operation> pendingOperations = new Vector<>();
    private boolean changed;

    /**
     * Raises an instance of OperationsManager
     */
    protected OperationsManager() {
    }

    /**
     * Best effort: a null path or missing file is skipped, and any failure is swallowed.
     */
    private void deleteFile(String filePath) {
        try {
            if (filePath != null) {
                File file = new File(filePath);
                if (file.exists()) {
                    file.delete();
                }
            }
        } catch (Exception ignore) {
        }
    }

    private Vector<Operation> collectOperations(int from) {
        Vector<Operation> operations = new Vector<>();
        // The upper bound is currentIndex inclusive, so undone entries beyond the cursor are
        // excluded; with currentIndex -1 the result is empty.
        for (int i = from; i < currentIndex + 1; i++) {
            operations.addElement(this.operations.elementAt(i).operation);
        }
        return operations;
    }

    private void deleteFilesFrom(int from) {
        for (int i = from; i < operations.size(); i++) {
            deleteFile(operations.elementAt(i).filePath);
        }
    }

    private boolean lastIsPspng() {
        try {
            if (operations.size() > 0) {
                Pair pair = operations.lastElement();
                // A pspng suffix marks a snapshot written as PNG with alpha. addOperation uses
                // this check, so once the newest snapshot is PNG, later ones are saved as PNG too.
                if (pair != null && pair.filePath != null && pair.filePath.endsWith("pspng")) {
                    return true;
                }
            }
        } catch (Exception ignore) {
        }
        return false;
    }

    /**
     * Saves a bitmap to a new file in the data directory.
     *
     * @param bitmap
     *            the bitmap
     * @param saveAlpha
     *            file format to save
     *
     * @return file's path
     */
    public String saveBitmap(Bitmap bitmap, boolean saveAlpha) {
        if (bitmap == null) {
            return null;
        }

        String filePath = null;
        FileOutputStream out = null;
        try {
            String dataDir = FileIOTools.getDataDir(ServiceLocator.getContext());
            // The millisecond timestamp is the file name; .pspng files are written as PNG, .ps
            // files as JPEG at quality 100.
            filePath = saveAlpha ? dataDir + File.separator + System.currentTimeMillis() + ".pspng" : dataDir + File.separator + System.currentTimeMillis() + ".ps";
            
            File filterFile = new File(filePath);
            //noinspection ResultOfMethodCallIgnored
            filterFile.createNewFile();

            out = new FileOutputStream(filterFile);
            Bitmap.CompressFormat format = saveAlpha ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
            bitmap.compress(format, 100, out);
            out.flush();
        } catch (Exception e) {
            Logger.log("file_path", filePath == null ? "null" : filePath);
            Logger.log("b_is_recycled", bitmap.isRecycled());
            // Any failure is logged with the path and recycled state and becomes a null return,
            // which callers store as the entry path.
            Logger.logException(new Exception("OperationsManager saveBitmap error #1554: " + e));
            return null;
        } finally {
            FileIOTools.close(out);
        }
        
        return filePath;
    }

    /**
     * Gets current operations list.
     *
     * @return operations list
     */
    public Vector<Operation> getOperations() {
        // Starts at 1 to leave out the base entry.
        return collectOperations(1);
    }

    public Vector<Pair> getOperationsCopy(boolean update) {
        // With update false the previous snapshot is returned unchanged, which may be empty if
        // none was ever taken.
        if (update) {
            operationsCopy.clear();
            operationsCopy.addAll(operations);
        }
        return operationsCopy;
    }

    public void truncateAt(int position) {
        deleteFilesFrom(position);

        Vector<Pair> removed = new Vector<>();
        for (int i = position; i < operations.size(); i++) {
            removed.add(operations.get(i));
        }
        operations.removeAll(removed);
        // Example: truncating a five-entry history at 3 deletes the files of entries 3 and 4,
        // leaves three entries and sets the cursor to 2.
        currentIndex = position - 1;
    }

    public void updateOperationCopy(int position, Operation operation, Bitmap cachedBitmap) {
        updateOperationCopy(position, operation, cachedBitmap, false);
    }

    public void updateOperationCopy(int position, Operation operation, Bitmap cachedBitmap, boolean alpha) {
        // Position 0 (the base entry) and out-of-range positions are rejected with a toast and a
        // logged exception instead of being written.
        if (position > 0 && position < operationsCopy.size()) {
            String filePath = saveBitmap(cachedBitmap, alpha);
            operationsCopy.set(position, Pair.create(operation, filePath));
        } else {
            Toast.makeText(ServiceLocator.getContext(), "Oops, something went wrong", Toast.LENGTH_SHORT).show();

            Logger.log("position", position);
            Logger.log("operations size", operations.size());
            Logger.log("operationsCopy size", operationsCopy.size());
            Logger.logException(new ArrayIndexOutOfBoundsException("updateOperationsCopyAt"));
        }
    }

    public void resetWithBitmap(Bitmap bitmap) {
        // The clear and the re-add run inside one monitor on the operations vector.
        synchronized (operations) {
            clearOperations();
            addOperation(new Operation(Integer.MAX_VALUE), bitmap);
        }
    }

    public void insertOperation(Operation operation) {
        if (operations.isEmpty()) {
            operations.add(Pair.create(new Operation(Integer.MAX_VALUE), null));
            currentIndex++;
        }
        // Always lands just after the base entry, shifting later entries up. Example: on an empty
        // history the base goes to index 0, this entry to index 1, and the cursor ends at 1.
        operations.insertElementAt(Pair.create(operation, null), 1);
        currentIndex++;
    }

    /**
     * Adds a filter to the work pipeline.
     * 
     * @param operation
     *            an operation which should be added to queue
     */
    public void addOperation(Operation operation, Bitmap cachedBitmap) {
        addOperation(operation, cachedBitmap, false);
    }

    public void addOperation(Operation operation, Bitmap cachedBitmap, boolean alpha) {
        addOperation(operation, cachedBitmap, alpha, true);
    }
    
    /**
     * Adds a filter to the work pipeline.
     * 
     * @param operation
     *            an operation which should be added to queue
     * @param skipRedraw
     *            whether the filter processor is refreshed after adding
     */
    public void addOperation(Operation operation, Bitmap cachedBitmap, boolean alpha, boolean skipRedraw) {
        // Example: five entries with the cursor at 2 means entries 3 and 4 were undone. Their
        // files are deleted and the size is cut to 3 before the new entry becomes index 3.
        if (canRedo()) {
            deleteFilesFrom(currentIndex + 1);
            operations.setSize(currentIndex + 1);
        }

        alpha = alpha || lastIsPspng();
        String filePath = saveBitmap(cachedBitmap, alpha);

        operations.addElement(Pair.create(operation, filePath));
        currentIndex++;

        // A true flag releases the shared filter processor. The two- and three-argument overloads
        // pass true, and the (operation, boolean) overload passes its caller's value.
        if (skipRedraw) {
            ServiceLocator.getFilterProcessor().release();
        }
    }

    /**
     * Adds a filter to the work pipeline.
     * 
     * @param operation
     *            an operation which should be added to queue
     * @param skipRedraw
     *            whether the filter processor is refreshed after adding
     */

    public void addOperation(Operation operation, boolean skipRedraw) {
        // With no bitmap, saveBitmap returns null, so this entry gets no snapshot path.
        addOperation(operation, null, false, skipRedraw);
    }

    /**
     * Gets an operation by a position.
     *
     * @param position
     *            position of the operation we want to get
     *
     * @return stored Operation
     */
    public Operation getOperationAt(int position) {
        return position > 0 && position < operationsCopy.size() ? operationsCopy.get(position).operation : null;
    }

    /**
     * @return {@code true} if we can redo last undone operation
     */
    public boolean canRedo() {
        // True only when entries exist beyond the cursor; an empty history is never redoable.
        return operations.size() == 0 ? false : currentIndex < operations.size() - 1;
    }

    /**
     * Clears the work pipeline.
     */
    public void clearOperations() {
        operations.clear();
        currentIndex = -1;
    }

    public Vector<Operation> getCopiedOperations() {
        Vector<Operation> res = new Vector<>();
        // Unlike getOperations, this starts at 0, so it includes the base entry and any entries
        // past the cursor that are in the copy.
        for (int i = 0; i < operationsCopy.size(); i++) {
            res.addElement(operationsCopy.elementAt(i).operation);
        }
        return res;
    }

    public Vector<Operation> getPendingOperations() {
        return pendingOperations;
    }

    public void clearPending() {
        changed = false;
        pendingOperations.clear();
    }

    public boolean isPendingEmpty() {
        return pendingOperations.isEmpty();
    }
}
