/*
 * Dumps each collection of the Mongo database, except the system ones, into a folder when the
 * actor receives a File, writing one UTF-8 file of JSON lines per collection. Progress is
 * published through DbService as a status that reads RUNNING for each collection, then DONE, or
 * FAILED with the last reported counts. Other messages are ignored.
 */
package com.drarotro.easycapture.core.actors;

import akka.actor.UntypedAbstractActor;

import com.drarotro.common.db.AppMongoDatabase;
import com.drarotro.easycapture.core.services.db.DbService;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import java.io.File;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;

import play.Logger;

/**
 * Exports the database into the folder it is sent: one file per collection, named after it, with
 * one JSON document a line.
 */
public class DBActor extends UntypedAbstractActor {

    private final DbService dbService;
    private final AppMongoDatabase database;

    @Inject
    public DBActor(DbService pDbService, @Named("mongo.db") AppMongoDatabase pDatabase) {
        this.dbService = pDbService;
        this.database = pDatabase;
    }

    @Override
    public void onReceive(Object msg) {
        if (msg instanceof File) {
            export((File) msg);
        }
    }

    private void export(File pFolder) {
        String path = pFolder.getAbsolutePath();
        DB db = database.getDB();
        try {
            // Sorting fixes both the file order and the done/total counts. With collections b, a
            // and system.indexes, the output is a.json then b.json, with a total of 2.
            List<String> names = db.getCollectionNames().stream().filter(name -> !name.startsWith("system.")).sorted().collect(Collectors.toList());
            // Creates any missing parent folders. An existing folder is accepted, and files with
            // the same names are overwritten.
            Files.createDirectories(pFolder.toPath());
            for (int i = 0; i < names.size(); i++) {
                // Set before each collection is written, so done counts the finished collections:
                // while the third of five is written, the status reads 2 of 5.
                dbService.setExportStatus(new DbService.ExportStatus(DbService.STATE.RUNNING, i, names.size(), path));
                try (Writer writer = Files.newBufferedWriter(new File(pFolder, names.get(i) + ".json").toPath(), StandardCharsets.UTF_8);
                     DBCursor cursor = db.getCollection(names.get(i)).find()) {
                    for (DBObject document : cursor) {
                        // Copied field by field: GridFS collections give GridFSDBFile objects.
                        BasicDBObject copy = new BasicDBObject();
                        for (String key : document.keySet()) {
                            copy.put(key, document.get(key));
                        }
                        writer.write(copy.toJson());
                        writer.write('\n');
                    }
                }
            }
            dbService.setExportStatus(new DbService.ExportStatus(DbService.STATE.DONE, names.size(), names.size(), path));
            Logger.info("Database exported to " + path);
        } catch (Exception e) {
            Logger.error("Database export failed", e);
            DbService.ExportStatus status = dbService.getExportStatus();
            // Reuses done and total from the last status, so a failure on the third collection
            // reports 2 of N. A failure before the first RUNNING status keeps whatever counts
            // DbService held before.
            dbService.setExportStatus(new DbService.ExportStatus(DbService.STATE.FAILED, status.getDone(), status.getTotal(), path));
        }
    }
}
