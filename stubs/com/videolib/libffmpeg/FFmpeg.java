// Stand-in for com.videolib.libffmpeg, the app maker's ffmpeg library (served nowhere). It hands
// the work to the machine's ffmpeg (FileUtils.getFFmpeg): execute() runs one command at a time on
// its own thread and reports onStart, onProgress for each line ffmpeg prints, onSuccess or
// onFailure with the whole output, then onFinish, all posted on the main looper as the library's
// AsyncTask did. killRunningProcesses() stops the command, and no more callbacks follow.
package com.videolib.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.videolib.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFmpeg {
    private static FFmpeg instance;

    private final Context context;
    private Task task;

    private FFmpeg(Context context) {
        this.context = context.getApplicationContext();
    }

    public static FFmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpeg(context);
        }
        return instance;
    }

    public synchronized void execute(String[] cmd, ExecuteBinaryResponseHandler handler) throws FFmpegCommandAlreadyRunningException {
        if (isFFmpegCommandRunning()) {
            throw new FFmpegCommandAlreadyRunningException("FFmpeg command is already running, you are only allowed to run single command at a time");
        }
        List<String> command = new ArrayList<>();
        command.add(FileUtils.getFFmpeg(context));
        command.addAll(Arrays.asList(cmd));
        task = new Task(command, handler);
        task.start();
    }

    public synchronized boolean isFFmpegCommandRunning() {
        return task != null && !task.done;
    }

    public synchronized boolean killRunningProcesses() {
        if (!isFFmpegCommandRunning()) {
            return false;
        }
        task.kill();
        return true;
    }

    private class Task extends Thread {
        private final List<String> command;
        private final ExecuteBinaryResponseHandler responseHandler;
        private final Handler handler = new Handler(Looper.getMainLooper());
        private volatile boolean done;
        private volatile boolean killed;
        private Process process;

        Task(List<String> command, ExecuteBinaryResponseHandler responseHandler) {
            this.command = command;
            this.responseHandler = responseHandler;
        }

        void kill() {
            synchronized (FFmpeg.this) {
                killed = true;
                done = true;
                Util.destroyProcess(process);
            }
        }

        // Runs r on the main looper unless the command was killed meanwhile.
        private void deliver(final Runnable r) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!killed && responseHandler != null) {
                        r.run();
                    }
                }
            });
        }

        @Override
        public void run() {
            deliver(new Runnable() {
                @Override
                public void run() {
                    responseHandler.onStart();
                }
            });
            final StringBuilder output = new StringBuilder();
            boolean success = false;
            try {
                ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
                synchronized (FFmpeg.this) {
                    if (killed) {
                        return;
                    }
                    process = builder.start();
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    output.append(line).append('\n');
                    final String message = line;
                    deliver(new Runnable() {
                        @Override
                        public void run() {
                            responseHandler.onProgress(message);
                        }
                    });
                }
                success = process.waitFor() == 0;
            } catch (IOException e) {
                output.append(e.getMessage());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                Util.destroyProcess(process);
                synchronized (FFmpeg.this) {
                    done = true;
                }
            }
            final boolean succeeded = success;
            deliver(new Runnable() {
                @Override
                public void run() {
                    if (succeeded) {
                        responseHandler.onSuccess(output.toString());
                    } else {
                        responseHandler.onFailure(output.toString());
                    }
                    responseHandler.onFinish();
                }
            });
        }
    }
}
