/*
 * Keeps one in-memory audio cache map per cache file and drives separate download, load, save and
 * update services through intents, reacting to the local broadcasts they send back. Calls such as
 * downloadFile, changeCurrentFile and mergeCacheFile start that work. Four inner receivers,
 * registered in onCreate and unregistered in onDestroy, match each reply against savingFileName,
 * loadingFileName, currentFileName or pendingDownloads, then re-announce results under the
 * AudioCache broadcast actions. Maps are kept in the static cacheMaps registry keyed by cache file
 * name, which this service fills before starting a save and reads back after a load. Downloads are
 * counted in activeDownloads; when the count returns to zero, the cache is saved if lastChangeTime
 * is newer than lastSaveTime, and the foreground notification is removed.
 */
package os.useful.jrock.nou;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serviço para gerenciar o cache de arquivos de áudio.
 * Muitas operações são executadas de forma assíncrona em outros serviços em background,
 * e o resultado é anunciado por broadcasts locais.
 */
public class AudioCacheService extends Service implements AudioCacheController {

    /**
     * Name of the private SharedPreferences file that holds the per-name notfound_ flags, which
     * markNotFound writes and mergeCacheFile reads.
     */
    private static final String SP_NAME = "AudioCacheService";
    /**
     * Every map this service creates, in the cache field, setCurrentFile and onCreate, gets this
     * capacity.
     */
    static int getCacheCapacity() { return 1024; } // capacidade máxima de cada cache

    /**
     * Cache file that the active map belongs to; empty until changeCurrentFile or a LOADED reply
     * sets it. Each download is tagged with this name, and downloader replies carrying the same
     * tag count as belonging to the current cache.
     */
    private String currentFileName = "";
    /**
     * A file waiting to be loaded once the running save ends; the saver receiver calls loadFile on
     * it after a SAVED, CANCELLED or ERROR reply and then empties it.
     */
    private String queuedFileName = "";
    /**
     * File the saver is writing; null before onCreate and empty when idle. startSaving drops a
     * second save of the same name, and saver replies naming any other file are ignored.
     */
    private String savingFileName;
    /**
     * File the loader was last asked to read by loadFile. CANCELLED, ERROR and FILE_NOT_FOUND
     * replies are acted on only when their name matches it, and it is emptied after those replies
     * or after a LOADED reply for the current file.
     */
    private String loadingFileName;
    /**
     * One count per download that downloadFile starts. It is lowered on finish,
     * cancel or error, and clamped at 0. Reaching 0 saves and drops the foreground notification.
     */
    private int activeDownloads;
    /**
     * Wall-clock time of the last SAVED reply that matched savingFileName; hasUnsavedChanges
     * compares it with lastChangeTime.
     */
    private long lastSaveTime;
    /**
     * Stamped on every item status change and after each load or merge handled here. For example,
     * a change at 1000 ms after a save at 900 ms gives 1000 > 900, so saveIfChanged starts a save.
     */
    private long lastChangeTime;
    /**
     * Built lazily once by getNotificationBuilder and then reused, so progress updates only change
     * the text and progress bar of the same builder.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URLs with a download under way, added by downloadFile and by DOWNLOADING replies. The field
     * is null rather than empty when there are none: each removal that empties it sets it back to
     * null, so lookups go through isPendingDownload.
     */
    private Set<String> pendingDownloads;
    private StatusListener externalListener; // listener externo, se existir

    // receiver para eventos do downloader (em outro serviço)
    private FileDownloaderReceiver downloaderReceiver;
    // receiver para eventos do updater em outro serviço
    private AudioCacheUpdaterReceiver updaterReceiver;
    // receiver para eventos do saver em outro serviço
    private AudioCacheSaverReceiver saverReceiver;
    // receiver para eventos do loader em outro serviço
    private AudioCacheLoaderReceiver loaderReceiver;
    // gerenciador de broadcasts locais, usado para enviar e receber os eventos
    LocalBroadcastManager localBroadcastManager;
    // gerenciador de notificações
    private NotificationManager notificationManager;
    // mapas de cache registrados por nome de arquivo
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Stores acm under fileName, or removes the entry when acm is null, so registering null
     * unregisters. Null or empty names are ignored. The registry is created on the first
     * registration, and getCacheMap returns null until then.
     */
    public static void registerCacheMap(String fileName, AudioCacheMap acm) {
        if(bad(fileName)) return;

        if(cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<>();

        if(cacheMaps == null) return;

        if(acm != null)
            cacheMaps.put(fileName, acm);
        else
            cacheMaps.remove(fileName);
    }

    /**
     * Returns null for an empty name, before any registration, or when nothing is registered under
     * the name; setCurrentFile treats null as the cue to create a fresh map and load the file.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if(bad(fileName) || cacheMaps == null) return null;
        else return cacheMaps.get(fileName);
    }

    /**
     * Shared by every map this service creates or adopts. It turns a map's file-delete result into
     * a DELETED broadcast, or into an ERROR broadcast carrying the localized message with the
     * path.
     */
    private AudioCacheMap.DeleteListener deleteListener =
            new AudioCacheMap.DeleteListener() {

        @Override
        public final void onFileDeleted(String fileName, String path, boolean success) {
            if(success)
                broadcastDeleted(fileName, path);
            else
                broadcastErrorWithMessage(
                    fileName, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * This runs before onCreate, so localBroadcastManager is not set yet; the status listener is
     * attached only in onCreate.
     */
    private AudioCacheMap cache = new AudioCacheMap(getCacheCapacity(), deleteListener);

    /**
     * Attached to the active map in onCreate, in setCurrentFile and on a merge. It re-broadcasts
     * each item status change as STATUS_CHANGE, with the enum name in STATUS and the item key in
     * FILE.
     */
    private StatusListener statusBroadcaster = new StatusListener() {
        @Override
        public final void onStatusChanged(String fileName, CacheItem.Status status) {
            // Any status change, whatever caused it, marks the cache as unsaved from this moment,
            // and that is what later lets saveIfChanged write it.
            lastChangeTime = System.currentTimeMillis();
            localBroadcastManager.sendBroadcast(
                    new Intent()
                            .setAction("os.useful.jrock.nou.AudioCache.broadcast.STATUS_CHANGE")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra("os.useful.jrock.nou.extra.STATUS", status.name())
                            .putExtra("os.useful.jrock.nou.extra.FILE", fileName)
            );

            // The external listener, when set, is called after the broadcast has been sent, with
            // the same key and status.
            if(externalListener != null)
                externalListener.onStatusChanged(fileName, status);
        }
    };

    /**
     * True for null or empty strings; the common guard for file names, URLs and paths in this
     * class.
     */
    private static boolean bad(String s) {
        return s == null || s.length() < 1;
    }

    // obtenha o caminho parcial do arquivo
    public final String getPartialPath(String fileName) {
        // Delegates to the active map; after onDestroy has cleared cache, it yields empty text.
        return cache != null ? cache.getRelativePath(fileName) : "";
    }

    /**
     * Each call counts one more active download before promoting the service. Every downloadFile
     * call that reaches the network makes one such call, and all downloads share one notification
     * id, so they share one notification.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    // obtenha o objeto de notificação
    private NotificationCompat.Builder getNotificationBuilder() {
        // Created on first use with the audio_cache channel id, which onCreate registers on
        // Android O and later; later callers change only its text and progress.
        if(notificationBuilder == null)
            notificationBuilder = new NotificationCompat
                .Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);

        return notificationBuilder;
    }

    // este receptor está ouvindo notificações do serviço que está salvando o cache
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Handles saver replies only for savingFileName, so stale replies for other names return
         * early. Every outcome empties savingFileName, so a new save can start, and then starts
         * loading queuedFileName if one is set.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("os.useful.jrock.nou.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("os.useful.jrock.nou.extra.FILENAME");
                if (fileName == null || !fileName.equals(savingFileName)) return;

                // Stamping the save time here makes lastChangeTime no longer newer, so
                // saveIfChanged skips until the next status change.
                lastSaveTime = System.currentTimeMillis();

                localBroadcastManager.sendBroadcast(new Intent()
                                .setAction("os.useful.jrock.nou.AudioCache.broadcast.SAVED")
                                .addCategory(Intent.CATEGORY_DEFAULT)
                                .putExtra("os.useful.jrock.nou.extra.FILENAME", fileName));
                // Emptied after the SAVED broadcast, so the next startSaving, for this or any
                // other name, is no longer blocked.
                savingFileName = "";

                if (queuedFileName != null && queuedFileName.length() > 0) {
                    loadFile(queuedFileName);
                    queuedFileName = "";
                }

            } else if ("os.useful.jrock.nou.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("os.useful.jrock.nou.extra.FILENAME");
                if (fileName == null || !fileName.equals(savingFileName)) return;

                // A cancelled save leaves lastSaveTime as it was, so the cache still counts as
                // unsaved, and the next saveIfChanged tries again.
                broadcastCancelled(fileName);
                savingFileName = "";

                if (queuedFileName != null && queuedFileName.length() > 0) {
                    loadFile(queuedFileName);
                    queuedFileName = "";
                }

            } else if ("os.useful.jrock.nou.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("os.useful.jrock.nou.extra.FILENAME");
                if (fileName == null || !fileName.equals(savingFileName)) return;

                // Sends the generic ERROR broadcast, with an empty FILE extra. lastSaveTime is not
                // touched, so the cache stays marked unsaved.
                broadcastError();
                savingFileName = "";

                if (queuedFileName != null && queuedFileName.length() > 0) {
                    loadFile(queuedFileName);
                    queuedFileName = "";
                }
            }
        }
    }

    // este receptor está ouvindo notificações do serviço que está carregando o cache
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * Two kinds of load share these actions: ordinary loads started by loadFile, matched
         * against loadingFileName or currentFileName, and merge loads started by mergeCacheFile,
         * flagged by the MERGE_AND_DELETE extra.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("os.useful.jrock.nou.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("os.useful.jrock.nou.extra.FILENAME");
                if (bad(fileName)) return;

                // Merge path: the loaded map for another file takes in the current map's items and
                // becomes the active cache, registered under currentFileName. The source file is
                // then deleted, marked not found so that mergeCacheFile skips it from now on,
                // dropped from the registry, and announced as LOADED.
                if(intent.getBooleanExtra("os.useful.jrock.nou.extra.MERGE_AND_DELETE", false)) {
                    // mescle o cache carregado com o atual e exclua o arquivo
                    if(!bad(fileName) && !fileName.equals(currentFileName)) {
                        // Nothing happens when the merged name is the current file, so the current
                        // cache file is never deleted on this path. With no map registered under
                        // fileName, the whole merge is skipped: nothing is deleted, marked or
                        // broadcast.
                        AudioCacheMap map = getCacheMap(fileName);

                        if(map != null) {
                            if(map != null) {
                                map.deleteListener = deleteListener;
                                map.statusListener = statusBroadcaster;
                                // The current map's items are merged into the loaded one, which
                                // then replaces it. The identity check stops a map from being
                                // merged into itself.
                                if(map != cache && cache != null)
                                    map.mergeFrom(cache);

                                cache = map;
                                // Registering under currentFileName makes later lookups and saves
                                // of the current file find the merged map; when currentFileName is
                                // empty, registerCacheMap ignores the call.
                                registerCacheMap(currentFileName, cache);
                            }

                            // getFileStreamPath resolves the name inside the app's private files
                            // directory, so that copy of the cache file is what gets deleted; the
                            // delete callback ignores its result.
                            File f = getFileStreamPath(fileName);
                            String p = f.getAbsolutePath();
                            if (f.exists())
                                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public final void onDeleteFinished(boolean success) {}
                                }).execute(p);

                            // Flagged even though the file did exist, so that mergeCacheFile
                            // refuses this name from now on.
                            markNotFound(AudioCacheService.this, fileName);

                            if(!bad(fileName) && cacheMaps != null)
                                cacheMaps.remove(fileName);

                            // Stamping the change time makes the merged items count as unsaved for
                            // the next saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    }
                }
                else if (fileName.equals(currentFileName)) {
                    // Ordinary LOADED replies count only for the current file. setCurrentFile
                    // merges the previous map's items into the registered map and adopts it. If no
                    // map is registered, it creates an empty one, and its inner loadFile call
                    // returns at once, because loadingFileName still holds this name.
                    setCurrentFile(fileName, true);
                    if (fileName.equals(queuedFileName))
                        queuedFileName = "";
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(fileName);
                    // Emptied last, after setCurrentFile, so the nested loadFile call still sees
                    // this load as running and does not start it again.
                    loadingFileName = "";
                }

            } else if ("os.useful.jrock.nou.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("os.useful.jrock.nou.extra.FILENAME");
                // Cancellations for anything other than the running load are ignored.
                if (fileName == null || !fileName.equals(loadingFileName)) return;

                broadcastCancelled(fileName);
                loadingFileName = "";

            } else if ("os.useful.jrock.nou.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("os.useful.jrock.nou.extra.FILENAME");
                // For merge loads, a missing file is only remembered in preferences, with no
                // broadcast, and a null name is skipped by markNotFound. For ordinary loads, it is
                // reported as a generic error, but only when it names the running load.
                if(intent.getBooleanExtra("os.useful.jrock.nou.extra.MERGE_AND_DELETE", false))
                    // registre que este arquivo não existe, para não tentar mesclá-lo de novo
                    markNotFound(AudioCacheService.this, fileName);
                else {
                    if (fileName == null || !fileName.equals(loadingFileName)) return;
                    broadcastError();
                    loadingFileName = "";
                }

            } else if ("os.useful.jrock.nou.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("os.useful.jrock.nou.extra.FILENAME");
                // Errors from merge loads are dropped without a broadcast, and so are errors for
                // anything other than the running load.
                if(intent.getBooleanExtra("os.useful.jrock.nou.extra.MERGE_AND_DELETE", false) ||
                        fileName == null || !fileName.equals(loadingFileName)) return;

                broadcastError();
                loadingFileName = "";
            }
        }
    }

    // define o nome do arquivo atual no cache, e para onde os dados do cache serão salvos
    private void setCurrentFile(String fileName, boolean mergeCurrent) {
        // Makes the map registered for fileName active and sets statusBroadcaster and
        // deleteListener as its listeners. With no registered map, a fresh empty one is created,
        // registered and sent to be filled by the loader, so reads see an empty cache until LOADED
        // arrives; in that branch mergeCurrent has no effect. Otherwise mergeCurrent copies the
        // previous map's items into the adopted one.
        AudioCacheMap map = getCacheMap(fileName);

        if(map == null) {
            // sem mapa registrado para o arquivo: crie um cache novo e carregue o arquivo
            cache = new AudioCacheMap(getCacheCapacity(), deleteListener);
            cache.statusListener = statusBroadcaster;
            registerCacheMap(fileName, cache);
            // loadFile returns without a new request when this name is already loading, which is
            // the case when a LOADED reply calls back into here.
            loadFile(fileName);
        } else {
            // reutilize o mapa registrado, mesclando nele os itens do cache atual se pedido
            map.deleteListener = deleteListener;
            map.statusListener = statusBroadcaster;
            if(mergeCurrent && cache != null && map != cache)
                map.mergeFrom(cache);
            cache = map;
        }
        currentFileName = fileName;
    }

    /**
     * Tells listeners that a requested URL already has a file on disk; FROM_URI holds the URL and
     * TO_PATH the existing path, the same keys that DOWNLOADED uses.
     */
    private void broadcastAlreadyInCache(String fileName, String destFileName) {
        localBroadcastManager.sendBroadcast(
            new Intent()
                .setAction("os.useful.jrock.nou.AudioCache.broadcast.ALREADY_IN_CACHE")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("os.useful.jrock.nou.extra.FROM_URI", fileName)
                .putExtra("os.useful.jrock.nou.extra.TO_PATH", destFileName));
    }

    /**
     * Announces, under this service's own LOADED action, the cache file name taken from the
     * loader's reply or the merge.
     */
    private void broadcastLoaded(String fileName) {
        localBroadcastManager.sendBroadcast(
            new Intent()
                .setAction("os.useful.jrock.nou.AudioCache.broadcast.LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("os.useful.jrock.nou.extra.FILENAME", fileName));
    }

    /**
     * Used for both save and load cancellations, so receivers get only the file name, not which of
     * the two operations stopped.
     */
    private void broadcastCancelled(String fileName) {
        localBroadcastManager.sendBroadcast(
            new Intent()
                .setAction("os.useful.jrock.nou.AudioCache.broadcast.CANCELLED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("os.useful.jrock.nou.extra.FILENAME", fileName));
    }

    /**
     * Saves the active map under currentFileName only when a change is newer than the last save.
     * startSaving then drops an empty current name, or a save of the name already being saved.
     */
    private void saveIfChanged() {
        if (!hasUnsavedChanges()) return;

        startSaving(currentFileName, cache);
    }

    private boolean hasUnsavedChanges() {
        // Both times come from System.currentTimeMillis and start at 0, so before any change, 0 >
        // 0 is false and nothing counts as changed.
        return lastChangeTime > lastSaveTime;
    }

    // salve o cache atual
    private void saveCache(String fileName, boolean onlyIfChanged) {
        // With onlyIfChanged false, the save always starts. With true, it starts only while
        // hasUnsavedChanges holds, and that is judged for the active map whatever fileName is
        // given.
        if(!onlyIfChanged || hasUnsavedChanges())
            saveFile(fileName);
    }

    // salve o cache atual com o nome de arquivo informado
    private void saveFile(String fileName) {
        // Always writes the active map, even under a name other than currentFileName, and
        // registers it under that name through startSaving.
        startSaving(fileName, cache);
    }

    /**
     * Registers the map under fileName before the saver starts, and only the name travels in the
     * intent. A save of the name already being saved is dropped, not queued. savingFileName is set
     * before starting, so that the saver's reply can be matched.
     */
    private void startSaving(String fileName, AudioCacheMap cache) {
        if(bad(fileName) || cache == null || fileName.equals(savingFileName))
            return;

        Intent i = new Intent(this, AudioCacheSaver.class);
        registerCacheMap(fileName, cache);
        i.putExtra("os.useful.jrock.nou.extra.FILENAME", fileName);
        savingFileName = fileName;
        // ContextCompat calls startForegroundService on Android O and later, and plain
        // startService on older versions.
        ContextCompat.startForegroundService(this, i);
    }

    // este receptor está ouvindo notificações do serviço que está baixando arquivos
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Every downloader reply carries the cache file name that its download was tagged with. A
         * reply is current when that name matches currentFileName; otherwise it is still handled
         * when the URL is an item of the active map.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("os.useful.jrock.nou.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentCache = fileName != null && fileName.equals(currentFileName);

            if ("os.useful.jrock.nou.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String urlString = intent.getStringExtra("os.useful.jrock.nou.extra.FROM_URI");
                // The URL is put in pendingDownloads here as well as in downloadFile; the set
                // keeps one entry per URL however many DOWNLOADING replies arrive.
                if (bad(urlString) || (!isCurrentCache && !cache.contains(urlString))) return;

                String path = intent.getStringExtra("os.useful.jrock.nou.extra.TO_PATH");
                cache.setStatus(urlString, CacheItem.Status.DOWNLOADING);
                addPendingDownload(urlString);

                localBroadcastManager.sendBroadcast(
                        new Intent()
                                .setAction("os.useful.jrock.nou.AudioCache.broadcast.DOWNLOADING")
                                .addCategory(Intent.CATEGORY_DEFAULT)
                                .putExtra("os.useful.jrock.nou.extra.FROM_URI", urlString)
                                .putExtra("os.useful.jrock.nou.extra.TO_PATH", path));

            }

            if ("os.useful.jrock.nou.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String urlString = intent.getStringExtra("os.useful.jrock.nou.extra.FROM_URI");
                // For another cache's download whose URL is not in the active map, the active map
                // is left alone, and only the updater hand-off below runs.
                if (bad(urlString)) return;
                if (isCurrentCache || cache.contains(urlString)) {
                    String dataFileName = intent.getStringExtra("os.useful.jrock.nou.extra.TO_PATH");
                    cache.setCached(urlString, true);

                    cache.setStatus(urlString, CacheItem.Status.DOWNLOADED);

                    // execute a intenção de reprodução automática, se fornecida
                    if (intent.getBooleanExtra("os.useful.jrock.nou.extra.AUTOPLAY", false)) {
                        // A cancelled PendingIntent throws CanceledException, which is ignored so
                        // that the cached flag, the counters and the broadcast still go ahead.
                        PendingIntent autoplayIntent = intent.getParcelableExtra("os.useful.jrock.nou.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException cex) {
                                // intenção já cancelada, ignorar
                            }
                        }
                    }

                    // o download só conta como concluído se for deste cache ou estiver pendente
                    boolean finishDownload = isCurrentCache || isPendingDownload(urlString);

                    // finishDownload was taken just above, before this removal, because
                    // isPendingDownload would report false afterwards and the counter would then
                    // never be lowered.
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(urlString);
                        if(pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    broadcastDownloaded(urlString, dataFileName);

                    // At zero active downloads, changed state is saved and the notification
                    // removed. The clamp keeps the count from going below zero when more finishes
                    // than starts arrive; for example, 0 - 1 = -1 becomes 0.
                    if (finishDownload) {
                            --activeDownloads;
                            if(activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                    }
                }

                // downloads de outro cache são gravados no arquivo desse cache pelo AudioCacheUpdater
                if (!isCurrentCache) {
                    String path = intent.getStringExtra("os.useful.jrock.nou.extra.TO_PATH");

                    if (!bad(fileName) && !bad(urlString) && !bad(path)) {
                        Intent i = new Intent("os.useful.jrock.nou.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                getApplicationContext(), AudioCacheUpdater.class);

                        // For a download tagged with another cache file, the result is handed to
                        // AudioCacheUpdater so that file records the item too. All downloader
                        // extras are copied first, so AUTOPLAY and AUTOPLAY_INTENT reach the
                        // updater, and then the tag, KEY and PATH are set. A null or empty tag,
                        // URL or path skips the hand-off.
                        if (intent != null)
                            i.putExtras(intent.getExtras());

                        i.putExtra("os.useful.jrock.nou.extra.AUDIO_CACHE_FILENAME", fileName);
                        i.putExtra("os.useful.jrock.nou.extra.KEY", urlString);
                        i.putExtra("os.useful.jrock.nou.extra.PATH", path);

                        ContextCompat.startForegroundService(AudioCacheService.this, i);
                    }
                }

            } else if ("os.useful.jrock.nou.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Only the last path segment, after the last slash or else the last backslash,
                // becomes the notification text. For example, /data/a/b.mp3 gives b.mp3, and a
                // path with neither separator is shown whole.
                String urlString = intent.getStringExtra("os.useful.jrock.nou.extra.FROM_URI");
                if (bad(urlString) || (!isCurrentCache && !cache.contains(urlString))) return;

                long progressBytes = intent.getLongExtra("os.useful.jrock.nou.extra.PROGRESS_BYTES", 0);
                long totalBytes = intent.getLongExtra("os.useful.jrock.nou.extra.TOTAL_BYTES", 0);
                String path = intent.getStringExtra("os.useful.jrock.nou.extra.TO_PATH");
                String dataFileName = "";

                if (path != null) {
                    int idx;

                    if ((idx = path.lastIndexOf('/')) < 0)
                        idx = path.lastIndexOf('\\');

                    if (idx >= 0)
                        path = path.substring(idx + 1);

                    dataFileName = path;
                }

                Notification notification = getNotificationBuilder().setContentText(dataFileName)
                        .setProgress((int) totalBytes, (int) progressBytes, false)
                        .build();
                // Reuses the foreground notification id, so this updates the notification that
                // downloadFile started instead of adding a second one.
                notificationManager.notify(R.id.audio_download_notification, notification);

            } else if ("os.useful.jrock.nou.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String urlString = intent.getStringExtra("os.useful.jrock.nou.extra.FROM_URI");
                if (bad(urlString) || (!isCurrentCache && !cache.contains(urlString))) return;

                // The status is set for any known URL, but the counters move only for
                // current-cache or pending downloads, as in the DOWNLOADED branch; this branch
                // sends no CANCELLED broadcast of its own.
                cache.setStatus(urlString, CacheItem.Status.CANCELLED);

                if ((isCurrentCache || isPendingDownload(urlString))) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(urlString);
                        if(pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    --activeDownloads;
                    if(activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("os.useful.jrock.nou.FileDownloader.broadcast.ERROR".equals(action)) {
                String urlString = intent.getStringExtra("os.useful.jrock.nou.extra.FROM_URI");
                if (bad(urlString) || (!isCurrentCache && !cache.contains(urlString))) return;

                cache.setStatus(urlString, CacheItem.Status.ERROR);

                // As in broadcastErrorWithMessage, the downloader's message goes in ERROR_MESSAGE
                // and FILE holds the item.
                String msg = intent.getStringExtra("os.useful.jrock.nou.extra.ERROR_MESSAGE");
                // A non-empty downloader message goes out with the URL; without one, the generic
                // ERROR with an empty FILE is sent.
                if (msg != null && msg.length() > 0)
                    localBroadcastManager.sendBroadcast(
                            new Intent()
                                    .setAction("os.useful.jrock.nou.AudioCache.broadcast.ERROR")
                                    .addCategory(Intent.CATEGORY_DEFAULT)
                                    .putExtra("os.useful.jrock.nou.extra.ERROR_MESSAGE", msg)
                                    .putExtra("os.useful.jrock.nou.extra.FILE", urlString));
                else
                    broadcastError();

                // Same counter bookkeeping as the cancelled branch: drop the pending entry, lower
                // the count, and at zero save changes and leave the foreground.
                if ((isCurrentCache || isPendingDownload(urlString))) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(urlString);
                        if(pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    --activeDownloads;
                    if(activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater, keyed by the item URL in KEY rather than by a cache
     * file name. Only SAVED is announced, as a DOWNLOADED broadcast. CANCELLED and ERROR only
     * settle the counters, and only for URLs that are still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("os.useful.jrock.nou.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("os.useful.jrock.nou.extra.KEY");
                if (key == null || key.length() <= 0) return;

                String path = intent.getStringExtra("os.useful.jrock.nou.extra.PATH");

                // execute a intenção de reprodução automática, se fornecida
                if (intent.getBooleanExtra("os.useful.jrock.nou.extra.AUTOPLAY", false)) {
                    PendingIntent pi = intent.getParcelableExtra("os.useful.jrock.nou.extra.AUTOPLAY_INTENT");

                    if (pi != null) {
                        try {
                            pi.send();
                        } catch (PendingIntent.CanceledException cex) {

                        }
                    }
                }

                // For example, if the current file changed while a download ran, its DOWNLOADED
                // reply matched neither the tag nor the active map, so the URL stayed pending;
                // this reply then removes it and lowers the count.
                if (isPendingDownload(key)) {
                    pendingDownloads.remove(key);
                    if(pendingDownloads.isEmpty())
                        pendingDownloads = null;

                    broadcastDownloaded(key, path);

                    --activeDownloads;
                    if(activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else // caso contrário apenas anuncie o download
                    broadcastDownloaded(key, path);

            } else if ("os.useful.jrock.nou.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("os.useful.jrock.nou.extra.KEY");

                // Unknown or already settled URLs are ignored, so a download's count is lowered at
                // most once.
                if (key == null || key.length() <= 0 || !isPendingDownload(key)) return;

                pendingDownloads.remove(key);
                if(pendingDownloads.isEmpty())
                    pendingDownloads = null;

                --activeDownloads;
                if(activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }

            } else if ("os.useful.jrock.nou.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("os.useful.jrock.nou.extra.KEY");
                if (key == null || key.length() <= 0 || !isPendingDownload(key)) return;

                pendingDownloads.remove(key);
                if(pendingDownloads.isEmpty())
                    pendingDownloads = null;

                --activeDownloads;
                if(activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            }
        }
    }

    /**
     * Membership test that accepts null; it is false whenever the set has been reset to null.
     */
    private boolean isPendingDownload(String fileName) {
        return pendingDownloads != null && fileName != null && pendingDownloads.contains(fileName);
    }

    /**
     * Creates the set on the first add after the null reset done when its last entry was removed.
     */
    private void addPendingDownload(String fileName) {
        if(pendingDownloads == null)
            pendingDownloads = new ArraySet<>();

        pendingDownloads.add(fileName);
    }

    /**
     * Starts the loader for fileName and records the name in loadingFileName; a second request for
     * the name already loading returns without a new intent. The result comes back through
     * AudioCacheLoaderReceiver.
     */
    final void loadFile(String fileName) {
        if(bad(fileName))
            return;

        // não carregue de novo o arquivo que já está sendo carregado
        if(fileName.equals(loadingFileName))
            return;

        Intent i = new Intent(this, AudioCacheLoader.class);
        i.putExtra("os.useful.jrock.nou.extra.FILENAME", fileName);
        loadingFileName = fileName;
        startService(i);

        // o arquivo na fila já está sendo carregado
        if(fileName.equals(queuedFileName))
            queuedFileName = "";
    }

    // mude o arquivo em cache, isso leva a salvar o arquivo atual, se houver
    public final void changeCurrentFile(String fileName) {
        // Same name: nothing happens. No current file: the new one is adopted, and the old map's
        // items are merged into it. Otherwise the old map is registered and saved under its own
        // name, then replaced without merging. When cache is null, as after onDestroy, the switch
        // happens directly.
        if (fileName.length() <= 0) return;

        if (cache != null) {
            if (fileName.equals(currentFileName)) return;

            // sem arquivo atual, os itens do cache atual são mesclados ao novo
            if (currentFileName == null || currentFileName.length() <= 0) {
                setCurrentFile(fileName, true);
                return;
            }

            // registre o mapa atual para acessá-lo mais tarde e salve-o
            registerCacheMap(currentFileName, cache);
            // Started before setCurrentFile replaces cache, because saveFile writes whatever cache
            // holds at call time, so the old map is the one saved.
            saveFile(currentFileName);
        }

        setCurrentFile(fileName, false);
    }

    public final void setItemStatus(String fileName, CacheItem.Status status) {
        if(cache != null)
            cache.setStatus(fileName, status);
    }

    /**
     * Asks the loader to read another cache file with MERGE_AND_DELETE set. Its LOADED reply folds
     * the current items into that map, adopts it and deletes the source file. Flagged names and
     * the current file are skipped, so a file merged once is not merged again.
     */
    public final void mergeCacheFile(String fileName) {
        if(fileName.length() <= 0) return;

        // arquivos marcados como inexistentes não são carregados de novo
        boolean notFound = false;
        SharedPreferences sp = getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        if(sp != null)
            notFound = sp.getBoolean("notfound_" + fileName, false);

        if(notFound || fileName.equals(currentFileName))
            return;

        Intent i = new Intent(this, AudioCacheLoader.class);
        i.putExtra("os.useful.jrock.nou.extra.FILENAME", fileName);
        i.putExtra("os.useful.jrock.nou.extra.MERGE_AND_DELETE", true);
        startService(i);
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so a
     * mergeCacheFile call right after already sees the flag.
     */
    private void markNotFound(Context context, String fileName) {
        if(bad(fileName)) return;
        SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        if(sp == null) return;
        SharedPreferences.Editor e = sp.edit();
        if(e == null) return;
        e.putBoolean("notfound_" + fileName, true);
        e.apply();
    }

    /**
     * Returns true when the file is already pending, already cached on disk, or a download was
     * started; false with no active map, an empty name, or no network. A cached entry whose file
     * has gone from disk is downloaded again, not reported as cached.
     */
    public final boolean downloadFile(String fileName, boolean overwrite, boolean autoplay,
                                      PendingIntent autoplayIntent) {
        if(isPendingDownload(fileName)) return true;

        if (cache == null || bad(fileName)) return false;

        String dataFileName;

        // With overwrite true, the cached copy is not checked, and a new path is created below.
        if (!overwrite && cache.isCached(fileName)) {
            // já está no cache, envie uma resposta de volta imediatamente e defina o status READY
            dataFileName = cache.getPath(fileName);
            if (new File(dataFileName).exists()) {
                cache.setStatus(fileName, CacheItem.Status.READY);
                broadcastAlreadyInCache(fileName, dataFileName);
                return true;
            }
        }

        if (NetworkUtil.isAvailable()) {
            cache.setStatus(fileName, CacheItem.Status.QUEUED);
            // The directory is created and a fresh path stored on the item before the downloader
            // starts, so TO_PATH reads back the path just set.
            new File(cache.getDirectory()).mkdirs();
            dataFileName = cache.createPath(fileName);
            cache.setPath(fileName, dataFileName);
            Intent i = new Intent(this, FileDownloader.class);
            i.putExtra("os.useful.jrock.nou.extra.FROM_URI", fileName);
            i.putExtra("os.useful.jrock.nou.extra.TO_PATH", cache.getPath(fileName));
            i.putExtra("os.useful.jrock.nou.extra.ACCEPT_HEADER", "audio/*");
            i.putExtra("os.useful.jrock.nou.extra.AUTOPLAY", autoplay);
            // Tags the download with the cache file that is current now; if the current file
            // changes before it ends, its replies take the other-cache route in the downloader
            // receiver.
            i.putExtra("os.useful.jrock.nou.extra.AUDIO_CACHE_FILENAME", currentFileName);
            i.putExtra("os.useful.jrock.nou.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null)
                i.putExtra("os.useful.jrock.nou.extra.AUTOPLAY_INTENT", autoplayIntent);

            i.putExtra("os.useful.jrock.nou.extra.OVERWRITE", false);
            ArrayList<String> bannedMimeTypes = new ArrayList<>();
            bannedMimeTypes.add("text/html");
            // respostas HTML não são aceitas como áudio
            i.putStringArrayListExtra("os.useful.jrock.nou.extra.UNACCEPTABLE_MIME_TYPES", bannedMimeTypes);
            // The foreground notification goes up before the downloader starts, raising
            // activeDownloads by one; the URL joins pendingDownloads after startService, and each
            // later finish, cancel or error reply undoes both.
            startForegroundNotification(getNotificationBuilder().setContentText("").build());
            startService(i);

            addPendingDownload(fileName);

            return true;
        }

        return false;
    }

    public final boolean download(String fileName) {
        return downloadFile(fileName, false, false, null);
    }

    /**
     * Only items that are QUEUED or DOWNLOADING in the active map get a cancel request, tagged
     * with the current cache file; the downloader's CANCELLED reply then settles the counters.
     */
    public final void cancelDownload(String fileName) {
        if(cache == null || fileName == null || fileName.length() <= 0)
            return;

        CacheItem.Status status = cache.getStatus(fileName);

        if(status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
            Intent i = new Intent("os.useful.jrock.nou.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
            i.putExtra("os.useful.jrock.nou.extra.FROM_URI", fileName);
            i.putExtra("os.useful.jrock.nou.extra.TIMESTAMP", System.currentTimeMillis());
            i.putExtra("os.useful.jrock.nou.extra.AUDIO_CACHE_FILENAME", currentFileName);
            startService(i);
        }
    }

    /**
     * Returns true once deletion is under way or done, not on its success, which comes later as
     * DELETED or as an ERROR with a message. When the stored path is empty, it still returns true
     * and leaves the item unchanged.
     */
    public final boolean deleteCachedFile(final String fileName) {
        // No delete happens for entries not marked cached.
        if(cache == null || bad(fileName) || !cache.isCached(fileName))
            return false;

        final String path = cache.getPath(fileName);
        if(!bad(path)) {
            if (new File(path).exists()) {
                FileDeleteTask t = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public final void onDeleteFinished(boolean success) {
                        // On success, the item stays in the map, marked not cached and back at
                        // READY, so a later downloadFile fetches it again.
                        if(success) {
                            cache.setCached(fileName, false);
                            cache.setStatus(fileName, CacheItem.Status.READY);
                            broadcastDeleted(fileName, path);
                        } else
                            broadcastErrorWithMessage(fileName, getString(R.string.unable_to_delete_file, path));
                    }
                });
                t.execute(path);
            } else {
                // With no file on disk there is nothing to delete, so the entry is just marked not
                // cached and reset, with no DELETED broadcast.
                cache.setCached(fileName, false);
                cache.setStatus(fileName, CacheItem.Status.READY);
            }

        }
        return true;
    }

    final void broadcastDeleted(String fileName, String destFileName) {
        localBroadcastManager.sendBroadcast(
            new Intent()
                .setAction("os.useful.jrock.nou.AudioCache.broadcast.DELETED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("os.useful.jrock.nou.extra.FROM_URI", fileName)
                .putExtra("os.useful.jrock.nou.extra.TO_PATH", destFileName));
    }

    final void broadcastDownloaded(String fileName, String destFileName) {
        localBroadcastManager.sendBroadcast(
            new Intent()
                .setAction("os.useful.jrock.nou.AudioCache.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("os.useful.jrock.nou.extra.FROM_URI", fileName)
                .putExtra("os.useful.jrock.nou.extra.TO_PATH", destFileName));
    }

    /**
     * Generic error with an empty FILE extra, used where no message or name is passed on.
     */
    final void broadcastError() {
        localBroadcastManager.sendBroadcast(new Intent()
                .setAction("os.useful.jrock.nou.AudioCache.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("os.useful.jrock.nou.extra.FILE", ""));
    }

    /**
     * desc goes into FILE; callers pass the item key that the message refers to.
     */
    final void broadcastErrorWithMessage(String desc, String msg) {
        localBroadcastManager.sendBroadcast(new Intent()
                .setAction("os.useful.jrock.nou.AudioCache.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("os.useful.jrock.nou.extra.ERROR_MESSAGE", msg)
                .putExtra("os.useful.jrock.nou.extra.FILE", desc));
    }

    // obtenha um item de cache
    public final CacheItem getItem(String fileName) {
        // With no active map, this returns CacheItem.empty() rather than null.
        return cache != null ? cache.getItem(fileName) : CacheItem.empty();
    }

    // define a propriedade de um item de cache
    public final void setItemFlag(String fileName, boolean value) {
        if(cache != null)
            cache.setCached(fileName, value);
    }

    // mude o progresso e o status de um item no cache
    public final void setProgressWithState(String fileName, int progress, CacheItem.Status status) {
        if(cache != null)
            cache.setProgress(fileName, progress, status);
    }

    // mude o progresso de um item de cache
    public final void setProgress(String fileName, int progress) {
        if(cache != null)
            cache.setProgress(fileName, progress);
    }

    public final boolean hasItem(String fileName) {
        return cache != null ? cache.contains(fileName) : false;
    }

    public final boolean isCached(String fileName) {
        return cache != null ? cache.isCached(fileName) : false;
    }

    public final String getFilePath(String fileName) {
        return cache != null ? cache.getPath(fileName) : "";
    }

    public final String getCacheDirectory() {
        return cache != null ? cache.getDirectory() : "";
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder that wraps this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all of them
        // have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        // Order matters: the broadcast manager is set first, the notification channel is
        // registered, statusBroadcaster is attached to the map built at field initialization, and
        // one receiver is registered for each helper service. The null checks keep each receiver
        // from being registered twice.
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = ((NotificationManager) getSystemService(NOTIFICATION_SERVICE));

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel =
                    new NotificationChannel("audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            // Low importance, with no badge, lights or vibration, keeps download progress quiet;
            // secret visibility keeps it off the lock screen.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // crie o cache se ainda não existir ou se for o cache vazio
        if(cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(getCacheCapacity(), deleteListener);

        cache.statusListener = statusBroadcaster;

        if(downloaderReceiver == null) {
            // crie o filtro para ouvir notificações de FileDownloader
            IntentFilter iff = new IntentFilter("os.useful.jrock.nou.FileDownloader.broadcast.DOWNLOADED");
            iff.addAction("os.useful.jrock.nou.FileDownloader.broadcast.DOWNLOADING");
            iff.addAction("os.useful.jrock.nou.FileDownloader.broadcast.PROGRESS");
            iff.addAction("os.useful.jrock.nou.FileDownloader.broadcast.CANCELLED");
            iff.addAction("os.useful.jrock.nou.FileDownloader.broadcast.ERROR");
            iff.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, iff);
        }

        if(saverReceiver == null) {
            // crie o filtro para ouvir notificações do AudioCacheSaver
            IntentFilter iff = new IntentFilter("os.useful.jrock.nou.AudioCacheSaver.broadcast.SAVED");
            iff.addAction("os.useful.jrock.nou.AudioCacheSaver.broadcast.CANCELLED");
            iff.addAction("os.useful.jrock.nou.AudioCacheSaver.broadcast.ERROR");
            iff.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, iff);
                // Resets the in-flight save name, so that no save name left over blocks
                // startSaving.
                savingFileName = "";
            }
        }

        if(loaderReceiver == null) {
            // crie o filtro para ouvir notificações do AudioCacheLoader
            IntentFilter iff = new IntentFilter("os.useful.jrock.nou.AudioCacheLoader.broadcast.LOADED");
            iff.addAction("os.useful.jrock.nou.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            iff.addAction("os.useful.jrock.nou.AudioCacheLoader.broadcast.CANCELLED");
            iff.addAction("os.useful.jrock.nou.AudioCacheLoader.broadcast.ERROR");
            iff.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, iff);
                loadingFileName = "";
            }
        }

        if(updaterReceiver == null) {
            IntentFilter iff = new IntentFilter("os.useful.jrock.nou.AudioCacheUpdater.broadcast.SAVED");
            iff.addAction("os.useful.jrock.nou.AudioCacheUpdater.broadcast.CANCELLED");
            iff.addAction("os.useful.jrock.nou.AudioCacheUpdater.broadcast.ERROR");
            iff.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, iff);
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent action. SAVE_CACHE and LOAD_CACHE fall back to currentFileName
        // when no FILENAME extra is given; DOWNLOAD and DELETE take the URL from FROM_URI. START,
        // SET_ITEM and unknown actions do nothing.
        String action = intent.getAction();

        if(action.equals("os.useful.jrock.nou.AudioCache.action.START")) {
            // nada a fazer, apenas inicia o serviço
        } else if(action.equals("os.useful.jrock.nou.AudioCache.action.SAVE_CACHE")) {
            final String fileName = intent.getStringExtra("os.useful.jrock.nou.extra.FILENAME");
            // Example: SAVE_CACHE without FILENAME and with ONLY_IF_CHANGED true saves the current
            // file only if something changed since the last save. With both names empty, the null
            // name reaches startSaving when ONLY_IF_CHANGED is false, and startSaving drops it.
            if(bad(fileName) && !bad(currentFileName))
                saveCache(currentFileName, intent.getBooleanExtra("os.useful.jrock.nou.extra.ONLY_IF_CHANGED", false));
            else
                saveCache(fileName, intent.getBooleanExtra("os.useful.jrock.nou.extra.ONLY_IF_CHANGED", false));

        } else if(action.equals("os.useful.jrock.nou.AudioCache.action.LOAD_CACHE")) {
            final String fileName = intent.getStringExtra("os.useful.jrock.nou.extra.FILENAME");
            if(bad(fileName) && !bad(currentFileName))
                loadFile(currentFileName);
            else
                loadFile(fileName);

        } else if(action.equals("os.useful.jrock.nou.AudioCache.action.SET_ITEM")) {
            // nada a fazer
        } else if(action.equals("os.useful.jrock.nou.AudioCache.action.DOWNLOAD")) {
            final String fileName = intent.getStringExtra("os.useful.jrock.nou.extra.FROM_URI");
            downloadFile(fileName, intent.getBooleanExtra("os.useful.jrock.nou.extra.OVERWRITE", false),
                    intent.getBooleanExtra("os.useful.jrock.nou.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("os.useful.jrock.nou.extra.AUTOPLAY_INTENT"));

        } else if(action.equals("os.useful.jrock.nou.AudioCache.action.DELETE")) {
            final String fileName = intent.getStringExtra("os.useful.jrock.nou.extra.FROM_URI");
            deleteCachedFile(fileName);
        }

        // o serviço não é recriado se for morto
        return START_NOT_STICKY;
    }

    /**
     * Receivers are unregistered first, so no helper reply is handled while teardown runs. The
     * listeners are then removed from the map, which may still be held in the static cacheMaps,
     * and cache is cleared, so public getters fall back to empty results.
     */
    @Override
    public void onDestroy() {
        // remova o registro dos receptores
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if(saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if(loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if(updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The final save starts while cache is still set, because startSaving needs the map; the
        // saver's reply is no longer received here.
        saveIfChanged();

        if(cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }

        cache = null;
        super.onDestroy();
    }
}
