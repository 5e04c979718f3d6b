package ru.zenrenix.taxophone.view.activities.base;

import android.annotation.SuppressLint;

/**
 * Класс активити с мониторингом подключения к сети
 */

@SuppressLint("Registered")
public class SimpleConnectivityActivity extends ConnectivityActivity
{
}
