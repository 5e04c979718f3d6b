package ru.zenrenix.taxophone.provider.timezone;

import ru.zenrenix.taxophone.provider.config.ConfigRepository;

/**
 * Хелпер для работы со смещением таймзоны сервера относительно UTC.
 */
class ServerTimeZoneHelper {
    /**
     * Reads the server offset from configuration on every call, so later config changes take
     * effect without a restart.
     */
    static int getServerTimeZoneOffset() {
        ConfigRepository configRepository = ConfigRepository.getInstance();
        return configRepository.getInt("server_time_zone");
    }
}
