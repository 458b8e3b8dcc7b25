package puzzle

/**
 * Puzzle categories, each one with the resource name of its puzzle names and of its puzzle images.
 * */
enum class PuzzleCategory(val categoryNamesInResources: String, val categoryImagesInResources: String) {

    /**
     * Both strings are resource names and must stay in step with those resources.
     */
    CATEGORY1("puzzle_names", "puzzle_images");

}
