/*
 * Watches every buyer's local input folders with a java.nio WatchService and hands their files to
 * the Akka runner. At start it creates and registers each folder, first processing files already
 * in the folder and in its process subfolder. Each poll, with a configured timeout, retries
 * folders not yet watchable and files in error, sends created files to processing and queues
 * modified files for a later retry. update(), called by the shared SharedVariables observable,
 * sets static flags that make the loop rebuild its registrations. run() starts the watcher only
 * when MongoDB is connected and logs any failure.
 */
package com.drarotro.easycapture.scheduler;

import com.google.common.collect.Lists;
import com.google.inject.CreationException;
import com.google.inject.Inject;
import com.drarotro.common.MongoDBStatus;
import com.drarotro.common.SharedVariables;
import com.drarotro.common.utils.Configuration;
import com.drarotro.easycapture.core.configuration.MessagesI18n;
import com.drarotro.easycapture.core.input.LocalFolderInputWay;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.model.process.ProcessingFileInError;
import com.drarotro.easycapture.core.services.corporate.BuyerService;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.TimeUnit;

import play.Logger;

import src.console.AkkaRunner.AppAkkaRunner;

/*
 * Absorb local folder to import document
 */
public final class LocalFolderAbsorption implements Runnable, Observer {

    /**
     * Static flags set by update() from the shared observable and read by the watcher loop, which
     * clears them before rebuilding.
     */
    private static volatile boolean buyerAdded = false;
    private static volatile boolean buyerRemoved = false;
    private static volatile boolean resetDocumentLimit = false;

    //Conf
    private final Configuration config;
    private final AppAkkaRunner akkaRunner;
    private final MessagesI18n messagesI18n;

    //conf
    private final long timeBeforeRetryToMoveFile;
    /**
     * A file whose try count exceeds this is dropped from the retry list; read from
     * app.watcher.moveFile.maxTry, 5 by default.
     */
    private final int maxTryToMoveFile;

    //services
    private final BuyerService buyerService;


    @Inject
    public LocalFolderAbsorption(Configuration config, AppAkkaRunner akkaRunner, MessagesI18n messagesI18n, BuyerService buyerService) {
        this.messagesI18n = messagesI18n;
        this.config = config;
        this.akkaRunner = akkaRunner;
        this.buyerService = buyerService;
        // Milliseconds, compared with System.currentTimeMillis(); 30000 means a retry waits at
        // least 30 seconds after the last try.
        this.timeBeforeRetryToMoveFile = this.config.getLong("app.watcher.moveFile.timeToRetry", 30000L);
        this.maxTryToMoveFile = this.config.getInt("app.watcher.moveFile.maxTry", 5);
    }

    /**
     * Look to files that already exists in watcher folder and process them
     *
     * @param watchFolder : path to look
     */
    private void lookingForFiles(Path watchFolder, boolean moveFileProcess) {

        // get file names of files that already exists
        List<String> fileNames = new ArrayList<>();
        DirectoryStream<Path> directoryStream = null;
        try {
            if(!watchFolder.toFile().exists()) {
                return;
            }
            directoryStream = Files.newDirectoryStream(watchFolder);
            for (Path path : directoryStream) {
                // Only the name: it is resolved against the folder again below.
                fileNames.add(path.getFileName().toString());
            }
        } catch (IOException e) {
            Logger.warn("Error looking for files", e);
            return;
        } finally {
            // This finally runs on every exit from the try, so after an IOException the names
            // listed before the failure are still processed; after the early return the list is
            // empty.
            if (directoryStream != null) {
                try {
                    directoryStream.close();
                } catch (IOException e) {
                    Logger.error("Cannot close directoryStream of watch folder : " + watchFolder, e);
                }
            }
            //process files
            for (String fileName : fileNames) {
                try {
                    File in = watchFolder.resolve(fileName).toFile();
                    // Each file is sent alone, so one failing file only logs a warning and the
                    // rest go on; moveFileProcess is true for the watched folder and false for its
                    // process subfolder.
                    callProcessFile(Collections.singletonList(in), moveFileProcess, null);
                } catch (Exception e) {
                    Logger.warn("Cannot process found file : " + fileName + " in folder : " + watchFolder, e);
                }
            }
        }
    }

    /**
     * Run folder watcher thats catch folder events (create, modify) and process actions if needed
     */
    private void runFolderWatcher() throws IOException, InterruptedException {
        Logger.info("Start console application.");
        // Set observer
        SharedVariables.getInstance().addObserver(this);

        WatchService watchService;

        // A snapshot of the buyers; later changes reach the loop only through the update() flags.
        List<Buyer> buyers = Lists.newArrayList(buyerService.getAllBuyers());
        watchService = FileSystems.getDefault().newWatchService();
        Map<WatchKey, Path> keys = new HashMap<>();
        boolean valid = true;
        List<String> pathsUnableToWatch = new ArrayList<>();

        Logger.info("load watcher from config");
        for (Buyer buyer : buyers) {
            for (LocalFolderInputWay input : buyer.getLocalFolderInput()) {
                try {
                    File watchFolderDir = new File(input.getPath());
                    Logger.info(watchFolderDir.getAbsolutePath());
                    // Missing input folders are created at startup; a folder that still can't be
                    // registered is kept in pathsUnableToWatch and retried each turn.
                    watchFolderDir.mkdirs();
                    startToWatchFolder(watchService, keys, watchFolderDir);
                } catch (IOException e) {
                    Logger.error("Unable to start watcher (retry to watch later) " + input.getPath(), e);
                    pathsUnableToWatch.add(input.getPath());
                }
            }
        }

        try {
            do {
                // poll returns null after app.watcher.timeout milliseconds without events, so the
                // retries below run at least once per timeout even on a quiet folder.
                WatchKey watchKey = watchService.poll(config.getInt("app.watcher.timeout"), TimeUnit.MILLISECONDS);

                // try to reregister folders unable to watch
                pathsUnableToWatch = checkFoldersUnableToWatch(watchService, keys, pathsUnableToWatch);

                //try to process files in error
                retryFilesInError();

                // if we are awake
                if (watchKey != null) {

                    for (WatchEvent<?> event : watchKey.pollEvents()) {
                        // create event
                        if (event.kind().equals(StandardWatchEventKinds.ENTRY_CREATE)) {
                            File in = getFileFromEvent(event, watchKey, keys);
                            // Directories, and files already gone when the event is handled, are
                            // skipped.
                            if (in.exists() && in.isFile()) {
                                Logger.info("New created event caught by watcher on :" + in.getAbsolutePath());
                                // send message to processor
                                callProcessFile(Collections.singletonList(in), true, null);
                            }
                        }
                        //modify event
                        else if (event.kind().equals(StandardWatchEventKinds.ENTRY_MODIFY)) {
                            File in = getFileFromEvent(event, watchKey, keys);
                            if (in.exists() && in.isFile()) {
                                // A modified file is not processed here: it is recorded in the
                                // shared error list, or its existing entry gets resetTry(), so
                                // retryFilesInError sends it on a later turn.
                                ProcessingFileInError fileInError = SharedVariables
                                        .getInstance()
                                        .getProcessingFileInErrorByPath(in.getAbsolutePath());

                                if (fileInError != null) {
                                    fileInError.resetTry();
                                } else {
                                    SharedVariables
                                            .getInstance()
                                            .registerProcessingFileInErrors(new ProcessingFileInError(in.getAbsolutePath()));
                                }
                            }
                        }
                    }
                    // reset() re-arms the key for further events; false means the key is no longer
                    // valid, which forces a full rebuild below.
                    valid = watchKey.reset();
                }

                if (!valid || buyerAdded || buyerRemoved || resetDocumentLimit) {

                    // An added buyer alone keeps the service and keys, and startToWatchFolder
                    // skips already registered folders, so only new folders are added. Otherwise
                    // everything is reopened, and since keys is then empty every folder is
                    // registered and its existing files scanned again.
                    if (!valid || buyerRemoved || resetDocumentLimit) {
                        // clear all watch
                        watchService.close();
                        // clear keys
                        watchService = FileSystems.getDefault().newWatchService();
                        keys = new HashMap<>();
                    }

                    if(!valid) {
                        Logger.warn("Something goes wrong with watcher folder. restart whole queue");
                    }
                    if (buyerAdded) {
                        Logger.info("Buyer Path added in watcher list");
                    }
                    if (buyerRemoved) {
                        Logger.info("Buyer Path removed in watcher list");
                    }
                    if (resetDocumentLimit) {
                        Logger.info("Max limit document modified in watcher list");
                    }

                    // Cleared before the buyers are read, so a change told during the rebuild brings
                    // another one.
                    buyerAdded = false;
                    buyerRemoved = false;
                    resetDocumentLimit = false;

                    // reestablish watch queue
                    buyers = Lists.newArrayList(buyerService.getAllBuyers());
                    pathsUnableToWatch = new ArrayList<>();
                    for (Buyer buyer : buyers) {
                        for (LocalFolderInputWay input : buyer.getLocalFolderInput()) {

                            File watchFolderDir = new File(input.getPath());
                            // Unlike startup, the rebuild doesn't create missing folders; they are
                            // registered once checkFoldersUnableToWatch finds them.
                            if (watchFolderDir.exists()) {
                                startToWatchFolder(watchService, keys, watchFolderDir);
                            } else {
                                pathsUnableToWatch.add(input.getPath());
                                Logger.warn(" - Folder can not be watched : " + input.getPath());
                            }
                        }
                    }
                    // Set again so the do-while continues after a rebuild caused by an invalid
                    // key.
                    valid = true;
                }
            } while (valid);
        } finally {
            // The loop ends only on an exception; the next scheduled run opens its own service and
            // observes again.
            watchService.close();
            SharedVariables.getInstance().deleteObserver(this);
        }
    }

    /**
     * Get file thats matching with service event. GetParent of watched folders
     */
    private File getFileFromEvent(WatchEvent<?> event, WatchKey watchKey, Map<WatchKey,Path> keys) {
        String fileName = event.context().toString();
        // The event context is a name relative to the registered folder, so it is resolved against
        // the folder stored for this key.
        Path dir = keys.get(watchKey);
        return dir.resolve(fileName).toFile();
    }

    /**
     * Walks the shared error list once per turn: entries over the try limit are dropped, and
     * entries whose last try is older than the retry delay are sent again or dropped if their file
     * is gone.
     */
    private void retryFilesInError() {
        List<ProcessingFileInError> processingFileInErrors = SharedVariables.getInstance().getProcessingFileInErrors();
        long currentTime = System.currentTimeMillis();
        for (ProcessingFileInError processingFileInError : processingFileInErrors) {
            // With the default of 5, an entry is dropped once its try count reaches 6.
            if (processingFileInError.getNbTry() > maxTryToMoveFile) {
                Logger.info("UnRegister ProcessingFileInErrors because max try overhead : " + processingFileInError.getSourcePath());
                SharedVariables.getInstance().unRegisterProcessingFileInErrors(processingFileInError);
            } else if (processingFileInError.getLastryTime() + timeBeforeRetryToMoveFile < currentTime) {
                File in = new File(processingFileInError.getSourcePath());
                // The entry is unregistered before sending and passed along with the file, so
                // processing can register it again on failure.
                if (in.exists()) {
                    // remove from listto test
                    SharedVariables.getInstance().unRegisterProcessingFileInErrors(processingFileInError);
                    // call processor (add it to list if error)
                    callProcessFile(Collections.singletonList(in), true, processingFileInError);
                } else {
                    Logger.info("UnRegister ProcessingFileInErrors file does not exist anymore : " + processingFileInError.getSourcePath());
                    SharedVariables.getInstance().unRegisterProcessingFileInErrors(processingFileInError);
                }
            }
        }
    }

    /**
     * Returns the paths that still don't exist; paths that now exist are registered, which also
     * processes their current files, and an IOException from registering propagates to the loop.
     */
    private List<String> checkFoldersUnableToWatch(WatchService watchService, Map<WatchKey, Path> keys, List<String> pathsUnableToWatch) throws IOException {
        List<String> newUnablePathsToWatch = new ArrayList<>();
        for (String pathUnableToWatch : pathsUnableToWatch) {

            File watchFolderDir = new File(pathUnableToWatch);
            if (watchFolderDir.exists()) {
                // start to watch folder
                Logger.info("Unable to watch folder is now ready to be watched : " + pathUnableToWatch);
                startToWatchFolder(watchService, keys, watchFolderDir);
            } else {
                newUnablePathsToWatch.add(pathUnableToWatch);
            }
        }
        return newUnablePathsToWatch;
    }

    private void startToWatchFolder(WatchService watchService, Map<WatchKey, Path> keys, File watchFolderDir) throws IOException {
        Path watchFolder = watchFolderDir.toPath();
        // A folder already in keys is skipped, so a path shared by several inputs is registered
        // and scanned once.
        if (!keys.containsValue(watchFolder)) {

            // process files in folder
            lookingForFiles(watchFolder, true);
            // Files already in the process subfolder are sent with moveFileBeforeProcess false.
            lookingForFiles(watchFolder.resolve(messagesI18n.getMessage("folder.process")), false);

            // register watched folder
            keys.put(watchFolder.register(watchService, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY), watchFolder);
        }
    }

    private void callProcessFile(List<File> list, boolean moveFileBeforeProcess, ProcessingFileInError processingFileInError) {
        // The other two flags are fixed; processingFileInError is non-null only when
        // retryFilesInError resends a file.
        akkaRunner.proccessFiles(list,
                true,
                moveFileBeforeProcess,
                false,
                processingFileInError);
    }

    @Override
    public void run() {
        // Exceptions are logged here and not rethrown, so they never escape run().
        try {
            Logger.debug("Run watcher folder");
            // check if mongo is still connected before run watcher folder
            if (SharedVariables.getInstance().getMongodbStatus() == MongoDBStatus.CONNECTED) {
                runFolderWatcher();
            }
        } catch (CreationException e) {
            Logger.error("Exception messages : ");
            // A Guice CreationException carries several messages; each is logged on its own line.
            e.getErrorMessages().forEach(msg -> Logger.error(msg.getMessage()));
            Logger.error("Exception : " + e);
        } catch (Exception e) {
            Logger.error("Unable to run watcher folder", e);
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        // arg is expected to be a String; keys other than these three leave all flags unchanged,
        // and since the flags are static every instance sees them.
        String key = (String) arg;
        if (key.equals("BUYER_ADDED")) {
            buyerAdded = true;
        }
        if (key.equals("BUYER_REMOVED")) {
            buyerRemoved = true;
        }

        if (key.equals("MAX_NB_DOCUMET_RESET")) {
            resetDocumentLimit = true;
        }
    }
}
