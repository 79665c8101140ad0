package com.artifex.mupdf;

/**
 * Stand-in for MuPDF's own copy of Android's AsyncTask (not served): the platform class does the
 * same job here.
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
