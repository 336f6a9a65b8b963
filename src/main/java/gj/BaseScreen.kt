package gj

typealias BaseScreen = BaseFragment
