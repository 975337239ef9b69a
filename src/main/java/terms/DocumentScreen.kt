/*
 * Lists the three screens the document acceptance flow switches between.
 */
package terms

enum class DocumentScreen {
    DEFAULT_DOCUMENTS_SCREEN, TERMS_AND_CONDITIONS_SCREEN, PRIVACY_POLICY_SCREEN
}
