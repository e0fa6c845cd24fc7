/*
 * Backs up one text file to the Drive app-data folder and restores it, reporting each result to a
 * single pending listener per direction. Registering a restore or backup listener starts that
 * operation. If no Drive client exists yet, it launches the sign-in activity instead, and
 * onActivityResult with the shared request code builds the client in onSignedIn and restarts
 * whatever is still pending. Drive calls run on one background executor thread, while listener
 * results are posted to the main thread and each listener is cleared once it has been told.
 */
package easy.fw;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import easy.lib.CommonUtil;
import easy.lib.FA;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import liuyuns.ezlog.LogConfig;
import liuyuns.ezlog.Logger;

import auth.AccountCredential;
import auth.RecoverableAuthException;
import com.google.api.client.http.ByteArrayContent;

/**
 * A utility for performing backup and restore.
 */
public class BackupManager {
    /**
     * Null until onSignedIn builds it; startRead and startWrite treat null as the signal to
     * request sign-in first.
     */
    protected Drive drive;
    Activity activity;
    Logger logger = Logger.get("ee_RestApiAdapter");
    /**
     * Pending restore listener; while it is non-null setReadCallback refuses another. Only
     * deliverReadSuccess and deliverReadError clear it.
     */
    private RestoreListener readCallback;
    /**
     * Pending backup listener; while it is non-null setWriteCallback refuses another. Only
     * deliverWriteSuccess and deliverWriteError clear it.
     */
    private BackupListener writeCallback;
    /**
     * Bound to the main looper, so listener callbacks run on the UI thread even though Drive work
     * runs on the executor.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Serves both as the Drive space and as the parent id, in queries and in new-file metadata.
     */
    private String folderName = "appDataFolder";
    /**
     * Name of the backup file, replaced by setFileName; background tasks read it when they run.
     */
    private String fileName = "appconfigx.txt";
    /**
     * One worker thread, so a read and a write started together run one after the other, never at
     * once.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();
    /**
     * Root URL of the Drive REST server; runs and tests point it at a local replacement.
     */
    public static String driveRootUrl = Drive.DEFAULT_ROOT_URL;

    public BackupManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * Returns false without changing anything while an earlier restore is still pending. Otherwise
     * it stores the listener and starts the read, which may only trigger sign-in.
     */
    public boolean setReadCallback(RestoreListener callback) {
        logger.enter();
        if (readCallback != null) {
            logger.exit();
            return false;
        }
        readCallback = callback;
        startRead();
        logger.exit();
        return true;
    }

    /**
     * Same contract as setReadCallback, but for the backup listener and startWrite.
     */
    public boolean setWriteCallback(BackupListener callback) {
        logger.enter();
        if (writeCallback != null) {
            logger.exit();
            return false;
        }
        writeCallback = callback;
        startWrite();
        logger.exit();
        return true;
    }

    /**
     * Clearing the listener after calling it lets the next setReadCallback through, and turns any
     * later report for the same read into a no-op.
     */
    private void deliverReadSuccess(String content) {
        if (readCallback != null) {
            readCallback.onSuccess(content);
            readCallback = null;
        }
    }

    private void deliverReadError(String error) {
        if (readCallback != null) {
            readCallback.onError(error);
            readCallback = null;
        }
    }

    private void deliverWriteError(String error) {
        if (writeCallback != null) {
            writeCallback.onError(error);
            writeCallback = null;
        }
    }

    private void deliverWriteSuccess() {
        if (writeCallback != null) {
            writeCallback.onSuccess();
            writeCallback = null;
        }
    }

    /**
     * Posts to the main thread; the listener is looked up when the runnable runs, not when it is
     * posted.
     */
    private void reportReadError(final String message) {
        handler.post(() -> deliverReadError(message));
    }

    private void reportReadSuccess(final String content) {
        handler.post(() -> deliverReadSuccess(content));
    }

    private void reportWriteError(final String message) {
        handler.post(() -> deliverWriteError(message));
    }

    private void reportWriteSuccess() {
        handler.post(this::deliverWriteSuccess);
    }

    /**
     * Lists non-trashed plain-text files with the given name in the app folder and returns the
     * first id. It returns an empty string when nothing matches or a non-auth error occurs, and a
     * missing file also posts a read error. RecoverableAuthException is rethrown so the caller can
     * launch the consent screen.
     */
    private String findFileId(String fileName) throws RecoverableAuthException {
        logger.enterWith(fileName);
        String mimeType = "text/plain";
        String pageToken = null;
        // With the defaults the query asks for name='appconfigx.txt' with appDataFolder among the
        // parents.
        final String query = String.format(java.util.Locale.ENGLISH, "trashed = false and '%s' in parents and mimeType = '%s' and name='%s' ",
                folderName, mimeType, fileName);
        try {
            logger.info("Begin get file id");
            // Only the first page is requested, since pageToken stays null; three results are
            // enough to notice duplicates.
            FileList result = drive.files().list()
                    .setSpaces(folderName)
                    .setPageSize(3)
                    .setPageToken(pageToken)
                    .setFields("nextPageToken, files(id,name,parents,createdTime, appProperties)")
                    .setQ(query).execute();
            final List<File> files = result.getFiles();
            if (files == null || files.size() == 0) {
                reportReadError("Cannot find the file");
                return "";
            }
            // Duplicates are only logged and counted; the first returned file is still the one
            // used below.
            if (files.size() > 1) {
                logger.warn("More than one file matches!!!! %d", files.size());
                FA.logEventWithItem("persist", String.format(java.util.Locale.ENGLISH, "files_count_%d", files.size()));
            }
            if (files.size() >= 1) {
                // In debug logging every match is also downloaded, one extra read per file. A
                // failure there lands in the general catch, and the method then returns an empty
                // id.
                if (LogConfig.debug) {
                    for (File file : files) {
                        logger.verbose("File info: id(%s), name(%s), created time(%s), parent(%s), appProperties(%s)",
                                file.getId(), file.getName(), file.getCreatedTime(), CommonUtil.join(";", file.getParents()),
                                file.getAppProperties());

                        String content = readFile(file.getId()).second;
                        logger.verbose("content (%s)", content);
                    }
                }
                // With several matches, the first in the returned order wins.
                File f = files.get(0);
                String fileId = f.getId();
                logger.exitWith(fileId);
                return fileId;
            }
        } catch (RecoverableAuthException e) {
            logger.error(e, "Failed to get file id");
            throw e;
        } catch (Exception e) {
            logger.error(e, "General failure!");
        }
        return "";
    }

    /**
     * Resolves the account from the sign-in result intent; success continues in onSignedIn and
     * failure in onSignInFailed, both asynchronously.
     */
    private void handleSignInResult(Intent result) {
        logger.enter();
        GoogleSignIn.getSignedInAccountFromIntent(result)
                .addOnSuccessListener(googleSignInAccount -> onSignedIn(googleSignInAccount))
                .addOnFailureListener(exception -> onSignInFailed(exception));
        logger.exit();
    }

    /**
     * Fails both directions because either one may be waiting on this sign-in; a direction with no
     * listener is skipped by its deliver method.
     */
    private void onSignInFailed(Exception e) {
        logger.warn("Failed sign-in, %s", e);
        reportReadError("Cannot sign-in to google drive!");
        reportWriteError("Cannot sign-in to google drive!");
    }

    /**
     * Builds the Drive client with an app-data-only credential for the signed-in account, then
     * restarts each operation whose listener is still set.
     */
    private void onSignedIn(GoogleSignInAccount googleSignInAccount) {
        logger.info("Signed in as " + googleSignInAccount.getEmail());

        // Use the authenticated account to sign in to the Drive service.
        Set<String> scope = new HashSet<>();
        scope.add(DriveScopes.DRIVE_APPDATA);
        AccountCredential credential =
                AccountCredential.forScopes(activity, Collections.unmodifiableCollection(scope));
        credential.setSelectedAccount(googleSignInAccount.getAccount());

        // driveRootUrl is read here, so changing it affects only clients built afterwards.
        drive = new Drive.Builder(
                        new NetHttpTransport(),
                        new GsonFactory(),
                        credential)
                        .setApplicationName("Drive Rest API")
                        .setRootUrl(driveRootUrl)
                        .build();

        // now we have logged in, run the pending read and write
        if (readCallback != null) {
            // drive is now set, so this goes straight to the executor instead of back to sign-in.
            startRead();
        }
        if (writeCallback != null) {
            startWrite();
        }
        return;
    }

    /**
     * Opens the file (fileId) and returns the file name and content (as a pair).
     */
    public androidx.core.util.Pair<String, String> readFile(String fileId) throws FileNotFoundException {
        // Makes two Drive calls, one for metadata and one for the media stream. Any failure, an
        // auth error included, becomes FileNotFoundException.
        logger.enterFormat("%s", fileId);
        try {
            File f = drive.files().get(fileId).execute();
            String fileName = f.getName();
            logger.verbose("File Name : %s", fileName);
            try (InputStream is = drive.files().get(fileId).executeMediaAsInputStream()) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
                    StringBuilder stringBuilder = new StringBuilder();
                    String line;
                    // readLine drops line terminators, so lines are joined with no separator;
                    // content "a\nb" comes back as "ab".
                    while ((line = reader.readLine()) != null) {
                        stringBuilder.append(line);
                    }
                    String content = stringBuilder.toString();
                    logger.debug("content read, %s", content);
                    return androidx.core.util.Pair.create(fileName, content);
                }
            }
        } catch (Exception e) {
            logger.warn("Failed to read file with error: %s", e);
            throw new FileNotFoundException("Failed to read file");
        }
    }

    /**
     * Creates an empty plain-text file in the app folder and returns its id, or an empty string on
     * any failure, which is only logged.
     */
    private String createFile(String title) {
        logger.enterWith(title);
        File metadata = new File()
                .setName(title)
                .setMimeType("text/plain");
        metadata.setParents(Collections.singletonList(folderName));

        File file;
        String id;
        try {
            file = drive.files().create(metadata)
                    .setFields("id,name")
                    .execute();
            id = file.getId();
            logger.debug("Created File: %s", id);
            return id;
        } catch (Exception e) {
            logger.error(e, "Failed to create file!");
        }

        return "";
    }

    /**
     * Sets name, app properties and content in a single update call; returns false on any failure
     * instead of throwing.
     */
    private boolean updateFile(String fileId, String title, String content) {
        logger.enterFormat("id(%s), name(%s)", fileId, title);
        try {
            Map<String, String> appProperties = new HashMap<>();
            // This property is what findFileId's debug logging prints as appProperties.
            appProperties.put("app", "acupoints");
            File metadata = new File()
                    .setName(title)
                    .setAppProperties(appProperties);

            // The string becomes the whole file body, replacing the previous content.
            ByteArrayContent contentStream = ByteArrayContent.fromString("text/plain", content);

            drive.files().update(fileId, metadata, contentStream)
                    .setFields("id,name,parents")
                    .execute();
        } catch (Exception e) {
            logger.warn("Failed to save file content with error: %s", e);
            return false;
        }
        logger.exit();
        return true;
    }

    /**
     * Start asynchronous read task.
     */
    private void startRead() {
        logger.enter();
        // The listener stays set while sign-in runs, so onSignedIn restarts the read.
        if (drive == null) {
            requestSignIn();
            logger.exitWith("Trigger sign-in");
            return;
        }
        logger.info("Sign-in detected");
        // readContent runs on the executor; these listeners are registered without an executor, so
        // they run on the main thread.
        Task<String> resultTask = runAsync(this::readContent);
        resultTask.addOnSuccessListener(s -> onReadContent(s));
        resultTask.addOnFailureListener(exception -> onReadError(exception));
        logger.exit();
    }

    /**
     * Start a asynchronous write task.
     */
    private void startWrite() {
        logger.enterWith("write");
        if (drive == null) {
            requestSignIn();
            logger.exitWith("Trigger sign-in");
            return;
        }
        // The returned task is not observed; writeContent posts its own outcome.
        runAsync(this::writeContent);
    }

    /**
     * Writes the backup listener's content to the backup file, creating the file when it is missing.
     */
    private String writeContent() throws Exception {
        // A missing file is created first, so the first backup is a create followed by an update.
        try {
            String fileId = findFileId(fileName);
            if (fileId.length() == 0) {
                fileId = createFile(fileName);
            }
            // getContent is called on the executor thread, not the main thread.
            String content = writeCallback.getContent();
            boolean success = updateFile(fileId, fileName, content);
            if (success) {
                reportWriteSuccess();
            } else {
                reportWriteError("Failed to save the file!");
            }
        } catch (RecoverableAuthException e) {
            logger.warn("Auth need to be solved, e=%s", e);
            // Opens the consent screen; its result reaches onActivityResult, which rebuilds the
            // client and restarts the write that is still pending.
            activity.startActivityForResult(e.getIntent(), 8193);
        } catch (Exception e) {
            logger.warn("Failed to save file with error (%s)", e);
        }
        // Callable needs a value; startWrite ignores it.
        return "";
    }

    /**
     * Handle content read from the backup file.
     */
    private void onReadContent(String content) {
        logger.verbose("Read file content: %s", content);
        // Null is skipped, so the restore listener stays pending rather than receiving null.
        if (content != null) {
            reportReadSuccess(content);
        }
    }

    /**
     * Handle read task error.
     */
    private void onReadError(Exception exception) {
        logger.warn("Failed to read content, %s", exception);
        // The error string is the exception message, which may be null.
        reportReadError(exception.getMessage());
    }

    /**
     * Reads and concatenate contents of a text file.
     */
    private String readContent() throws Exception {
        try {
            logger.info("Begin Async loading");
            // When nothing matches, findFileId has already posted a read error; that runnable is
            // queued first, so it is what the listener receives.
            String fileId = findFileId(fileName);
            return readFile(fileId).second;
        } catch (RecoverableAuthException e) {
            activity.startActivityForResult(e.getIntent(), 8193);
        }
        // No result yet: the read stays pending until the consent result restarts it.
        return null;
    }

    /**
     * Runs a callable task asynchronously.
     */
    public <TResult> Task<TResult> runAsync(Callable<TResult> callable) {
        // Tasks.call runs the callable on the single executor thread and completes the task with
        // its result or thrown exception.
        return Tasks.call(executor, callable);
    }

    /**
     * Handle sign-in result from google sign-in intent.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Sign-in and auth recovery share 8193. Any result other than RESULT_OK with data (the user
        // cancelled) fails the pending read and write, so later requests are let through.
        switch (requestCode) {
            case 8193:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    handleSignInResult(data);
                } else {
                    onSignInFailed(null);
                }
                break;
        }
    }

    /**
     * Returns this so it can be chained after the constructor.
     */
    public BackupManager setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    /**
     * Asks for the email and the app-data scope, the same scope the Drive credential uses in
     * onSignedIn.
     */
    public void requestSignIn() {
        GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).
                requestEmail().
                requestScopes(new Scope(DriveScopes.DRIVE_APPDATA)).build();
        GoogleSignInClient client = GoogleSignIn.getClient(activity, signInOptions);

        // The result of the sign-in Intent is handled in onActivityResult.
        activity.startActivityForResult(client.getSignInIntent(), 8193);
    }

    /**
     * Supplies the backup text and receives at most one outcome per setWriteCallback.
     */
    public interface BackupListener {
        String getContent();

        void onSuccess();

        void onError(String error);
    }

    /**
     * Receives at most one outcome per setReadCallback; onSuccess gets the file content with its
     * line breaks removed.
     */
    public interface RestoreListener {
        void onSuccess(String content);

        void onError(String error);
    }
}
