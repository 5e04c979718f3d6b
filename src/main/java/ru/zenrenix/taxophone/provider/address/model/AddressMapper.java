package ru.zenrenix.taxophone.provider.address.model;

/**
 * Base of cached entities that carry a validity state. A freshly built or restored entity is
 * NOT_CHECKED until the network load marks it NETWORK_VALID or the start-up sync confirms the cache
 * as CACHE_CHECKED. The state is transient, so a stored copy always comes back unchecked.
 */
public abstract class AddressMapper {

    public enum ValidityState {
        NOT_CHECKED,
        CACHE_CHECKED,
        NETWORK_VALID
    }

    private transient ValidityState validityState = ValidityState.NOT_CHECKED;

    public void setValidityState(ValidityState validityState) {
        this.validityState = validityState;
    }

    public static boolean isValid(AddressMapper entity) {
        return entity != null
                && (entity.validityState == ValidityState.NETWORK_VALID
                || entity.validityState == ValidityState.CACHE_CHECKED);
    }
}
