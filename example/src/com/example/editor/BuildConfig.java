package com.example.editor;

public final class BuildConfig {
}
