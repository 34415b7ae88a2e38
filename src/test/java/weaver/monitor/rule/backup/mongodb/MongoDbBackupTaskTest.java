package weaver.monitor.rule.backup.mongodb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import weaver.monitor.rule.backup.BackupTestDb;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;

/**
 * VM deployment with the mongodump stand-in from stubs/mongodb installed as &lt;install&gt;/bin/mongodump.
 */
class MongoDbBackupTaskTest {

    private static Path install;

    @BeforeAll
    static void setUp() throws Exception {
        BackupTestDb.init();
        install = BackupTestDb.home.resolve("mongodb");
        Files.createDirectories(install.resolve("bin"));
        Path stub = Paths.get("stubs/mongodb/mongodump").toAbsolutePath();
        Files.copy(stub, install.resolve("bin/mongodump"), StandardCopyOption.REPLACE_EXISTING);
        install.resolve("bin/mongodump").toFile().setExecutable(true);
        BackupTestDb.jdbc.update("insert into server_machine (id, machine_id, server_name, server_type, install_path, server_port, status, enable) values ('mongo1', 'm1', 'mongodb', 'normal', ?, '20501', 4, 1)",
                install.toString());
    }

    private static List<String> backups() throws Exception {
        try (java.util.stream.Stream<Path> s = Files.list(install.resolve("backup"))) {
            return s.map(p -> p.getFileName().toString()).filter(n -> n.startsWith("mongodb_backup_")).sorted().collect(Collectors.toList());
        }
    }

    @Test
    void dumpsToStagingThenPublishesRecordsNextRunAndKeepsAtMostSeven() throws Exception {
        // eight older verified backups: after a new one only seven may remain
        for (int i = 1; i <= 8; i++) {
            Path old = install.resolve("backup/mongodb_backup_127_0_0_1_2020010" + i + "_020000");
            Files.createDirectories(old.resolve("admin"));
            Files.write(old.resolve("admin/x.bson"), new byte[5]);
            Files.write(old.resolve(".backup-complete"), new byte[0]);
        }

        new MongoDbBackupTask().process();

        List<String> names = backups();
        assertEquals(7, names.size(), names.toString());
        assertFalse(names.contains("mongodb_backup_127_0_0_1_20200101_020000"), "oldest goes first");
        String newest = names.get(names.size() - 1);
        assertFalse(newest.startsWith("mongodb_backup_127_0_0_1_2020"), newest);
        assertFalse(newest.endsWith(".inprogress"));
        assertTrue(install.resolve("backup/" + newest + "/admin/system.version.bson").toFile().isFile());

        Properties state = new Properties();
        try (java.io.FileReader r = new java.io.FileReader(new File(ConfigPath.CONFIG_PATH + "mongodbBackup/mongodb_backup_config_127_0_0_1.properties"))) {
            state.load(r);
        }
        assertTrue(state.getProperty("lastBackupTime") != null && state.getProperty("nextBackupTime") != null, state.toString());

        // not due again yet: no new dump
        new MongoDbBackupTask().process();
        assertEquals(names, backups());
    }
}
