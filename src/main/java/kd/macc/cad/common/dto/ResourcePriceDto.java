/*
 * Combines a resource with a price date into a value key, where equal resource and date give equal
 * objects and equal hashes. This lets each pair be held once in a map or set.
 */
package kd.macc.cad.common.dto;

import java.util.Date;
import java.util.Objects;

/**
 * 资源 + 取价日期（作为去重的 Map 键）
 */
public class ResourcePriceDto {

    private final Long resource;

    private final Date priceDate;

    /**
     * Taking a primitive long means the stored resource is never null, although priceDate may be.
     */
    public ResourcePriceDto(long resource, Date priceDate) {
        this.resource = resource;
        this.priceDate = priceDate;
    }

    public Long getResource() {
        return resource;
    }

    public Date getPriceDate() {
        return priceDate;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ResourcePriceDto)) {
            return false;
        }
        ResourcePriceDto other = (ResourcePriceDto) o;
        // Objects.equals lets two keys with null dates match each other; the hash also uses both
        // fields, so the equals and hashCode contract holds.
        return Objects.equals(resource, other.resource) && Objects.equals(priceDate, other.priceDate);
    }

    @Override
    public int hashCode() {
        return Objects.hash(resource, priceDate);
    }
}
