package app.anim;

/**
 * LRU 캐시를 위한 이중 연결 리스트 노드
 */

public class CacheNode {
    public Glyph glyph;             // 텍스처 정보
    /**
     * Read by cacheGlyph to pick and evict glyphs[] entries.
     */
    public int slot;                // glyphs[] 배열에서의 위치
    public CacheNode prev, next;    // 이중 연결 리스트
}
