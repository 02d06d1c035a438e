/*
 * Attaches all six plugins to one FlutterEngine: three are added directly to its plugin registry,
 * and three older-style ones get a registrar from a ShimPluginRegistry. Each registrar is keyed by
 * its plugin's fully qualified class name, which keeps the two BluetoothAikePlugin classes in
 * different packages apart.
 */
package io.flutter.plugins;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.shim.ShimPluginRegistry;

/**
 * Registers the app's plugins with the engine, as the Flutter tool does in a Flutter app.
 * UmengPlugin, UkeyPlugin and BluetoothRochePlugin are engine plugins; the Aike and glucose-profile
 * plugins use the older registrar.
 */
public final class GeneratedPluginRegistrant {
  public static void registerWith(@NonNull FlutterEngine flutterEngine) {
    // One shim wraps this engine for all three registrarFor calls below.
    ShimPluginRegistry shimPluginRegistry = new ShimPluginRegistry(flutterEngine);
    flutterEngine.getPlugins().add(new com.bririvo.plugins.umeng.UmengPlugin());
    flutterEngine.getPlugins().add(new com.bririvo.plugins.ukey.UkeyPlugin());
    flutterEngine.getPlugins().add(new com.bririvo.plugins.bluetooth_roche.BluetoothRochePlugin());
    com.bririvo.plugins.bluetooth_aike.BluetoothAikePlugin.registerWith(
        shimPluginRegistry.registrarFor("com.bririvo.plugins.bluetooth_aike.BluetoothAikePlugin"));
    com.bririvo.com.bluetooth_aike.BluetoothAikePlugin.registerWith(
        shimPluginRegistry.registrarFor("com.bririvo.com.bluetooth_aike.BluetoothAikePlugin"));
    com.bririvo.com.bluetooth_bgm.BluetoothBgmPlugin.registerWith(
        shimPluginRegistry.registrarFor("com.bririvo.com.bluetooth_bgm.BluetoothBgmPlugin"));
  }
}
